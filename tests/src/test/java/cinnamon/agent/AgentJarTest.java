/*
 * Each test starts a separate java process through run, using the agent jar named by the agent.jar
 * system property, and checks the process's printed output and exit code. The tests cover printing
 * the version, attaching as -javaagent to ScalaProgram, and rewriting a class directory offline.
 * For the offline rewrite, the test also checks that leaving out -d is reported.
 */
package cinnamon.agent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agent jar's entry points, each run in its own JVM as a user runs it.
 */
public class AgentJarTest {

  /**
   * Null if the build does not set agent.jar; every test then passes a path containing "null".
   */
  public static final String AGENT = System.getProperty("agent.jar");
  public static final String SCALA_LIBRARY = location(scala.Option.class);
  public static final String TEST_CLASSES = location(AgentJarTest.class);

  public static String location(Class<?> type) {
    // The directory or jar the class was loaded from, used to assemble the child's classpath.
    return new File(type.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
  }

  /** Runs java with the arguments and returns what it printed, once it exited with the code. */
  public static String run(int exitCode, String... args) throws Exception {
    // Uses the java launcher of the JVM running the test; --add-opens requires a launcher that
    // accepts that option.
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
    command.addAll(Arrays.asList(args));
    File log = File.createTempFile("agent-run", ".log");
    // Output goes to a temporary file rather than a pipe, so a child that prints a lot cannot
    // block waiting on a full pipe; stderr is merged into the same file.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    boolean exited = process.waitFor(2, TimeUnit.MINUTES);
    // A hung child is killed, and the assertion below then fails with whatever it printed.
    if (!exited) process.destroyForcibly();
    String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue("still running after two minutes:\n" + output, exited);
    // The log is the assertion message, so an unexpected exit code shows the child's output.
    assertEquals(output, exitCode, process.exitValue());
    return output;
  }

  @Test
  public void printsItsVersion() throws Exception {
    assertTrue(run(0, "-jar", AGENT, "-version").contains("Agent version 2.10.0"));
  }

  @Test
  public void startsWithAnApplication() throws Exception {
    String output = run(0, "-javaagent:" + AGENT + "=loglevel=debug", "-cp", TEST_CLASSES + File.pathSeparator + SCALA_LIBRARY,
        "cinnamon.agent.ScalaProgram");
    assertTrue(output, output.contains("Agent version 2.10.0"));
    assertTrue(output, output.contains("Cinnamon Agent arguments: loglevel=debug"));
    assertTrue(output, output.contains("Found Scala Version 2.12.20"));
    assertTrue(output, output.contains("program ran on Scala 2.12.20 with 0 items"));
  }

  @Test
  public void rewritesAClassDirectoryOffline() throws Exception {
    Path directory = Files.createTempDirectory("classes");
    Path program = directory.resolve("cinnamon/agent/ScalaProgram.class");
    Files.createDirectories(program.getParent());
    Files.copy(Paths.get(TEST_CLASSES, "cinnamon/agent/ScalaProgram.class"), program);
    byte[] original = Files.readAllBytes(program);
    String output = run(0, "-jar", AGENT, "-d", directory.toString(), "-cp", SCALA_LIBRARY, "-loglevel", "debug");
    assertTrue(output, output.contains("Transform class directory: " + directory));
    // The rewrite leaves ScalaProgram's bytes unchanged, even though the debug log names the
    // directory.
    assertArrayEquals(original, Files.readAllBytes(program));
    // Leaving out -d is reported in the output, while the exit code is still expected to be 0.
    output = run(0, "-jar", AGENT, "-cp", SCALA_LIBRARY);
    assertTrue(output, output.contains("Class directory option (-d) is required"));
  }
}
