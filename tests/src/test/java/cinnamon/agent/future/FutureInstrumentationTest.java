/*
 * Runs FutureProgram in a separate JVM under the agent through program, which also asserts that
 * every RESULTS line was printed. One run names a recording instrumentation through future.conf
 * and checks the chain of callback events. A run without that setting must print no event lines at
 * all. The last test calls the SPI's createFor directly with several configurations: none, one
 * class, two classes, one class next to NoScalaFutureInstrumentation, and a class that cannot be
 * loaded.
 */
package cinnamon.agent.future;

import cinnamon.instrument.scala.future.NoScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureEnsemble;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureMetadata;
import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A plain Scala program under the agent, with and without a user instrumentation, and how the SPI
 * picks the instrumentation from the configuration.
 */
public class FutureInstrumentationTest {

  /**
   * The program prints these with or without an instrumentation, so both runs check that the agent
   * leaves the futures' results unchanged.
   */
  static final String[] RESULTS = {"result 42", "completed Success(42)", "promise Some(Success(kept))", "successful Some(Success(1))",
      "failed Some(Failure(java.lang.IllegalStateException: gone))", "failing Some(Failure(java.lang.IllegalStateException: boom))"};

  static String program(String... options) throws Exception {
    // The command is the options plus four fixed entries. The agent flag comes first, then the
    // options, so they stay JVM flags ahead of the main class. For example,
    // program("-Dconfig.resource=future.conf") builds five entries: agent, the -D flag, -cp, the
    // path and the main class.
    String[] command = new String[options.length + 4];
    command[0] = "-javaagent:" + AGENT;
    System.arraycopy(options, 0, command, 1, options.length);
    command[options.length + 1] = "-cp";
    command[options.length + 2] = TEST_CLASSES + File.pathSeparator + SCALA_LIBRARY;
    command[options.length + 3] = "cinnamon.agent.future.FutureProgram";
    String output = run(0, command);
    // Appending the line separator means each result must end a line, so "result 42" would not be
    // satisfied by a line "result 420".
    for (String result : RESULTS) assertTrue(output, output.contains(result + System.lineSeparator()));
    return output;
  }

  @Test
  public void aUserInstrumentationReceivesTheFutureCallbacks() throws Exception {
    String output = program("-Dconfig.resource=future.conf");
    // each callback gets the context that the one before it returned
    for (String event : Arrays.asList("futureRunnableScheduled id=\\d+ ", "futureRunnableStarted id=\\d+ futureRunnableScheduled",
        "futureCompleting id=\\d+ ", "futureRunnableCompleted id=\\d+ futureRunnableStarted Some\\(Success\\(21\\)\\)",
        "futureCallbackAdded id=\\d+ ", "futureCallbackScheduled id=\\d+ futureCompleting futureCallbackAdded",
        "futureCallbackStarted id=\\d+ futureCallbackScheduled", "futureCallbackCompleted id=\\d+ futureCallbackStarted")) {
      // (?s) lets .* span lines, and matches must cover the whole output, so each pattern only has
      // to occur somewhere after "event ".
      assertTrue(event, output.matches("(?s).*event " + event + ".*"));
    }
    // contains takes the text literally, so unlike the patterns above its parentheses are not
    // escaped.
    assertTrue(output, output.contains("futureRunnableStarted Some(Failure(java.lang.IllegalStateException: boom))"));
    assertFalse("every future is numbered when it is created", output.contains("id=null"));
  }

  @Test
  public void withoutTheSettingNothingIsReported() throws Exception {
    // Every line the instrumentation prints starts with "event ", so the absence of that substring
    // shows that no callback was reported.
    assertFalse(program().contains("event "));
  }

  @Test
  public void picksNoneOneOrAnEnsemble() {
    // createFor loads the configured classes through this loader, which can see
    // RecordingFutureInstrumentation among the test classes.
    ClassLoader loader = getClass().getClassLoader();
    Config none = ConfigFactory.empty();
    // assertSame passes only if create() returns the same instance on each call. An empty
    // configuration yields exactly that instance.
    assertSame(NoScalaFutureInstrumentation.create(), ScalaFutureInstrumentation.createFor(ScalaFutureInstrumentation.configuredInstrumentations(none), none, loader));
    Config one = ConfigFactory.parseString("cinnamon.scala.future.instrumentations = [cinnamon.agent.future.RecordingFutureInstrumentation]");
    // With a single name, createFor returns that class's own instance, not a wrapper, so the cast
    // succeeds.
    RecordingFutureInstrumentation single = (RecordingFutureInstrumentation) ScalaFutureInstrumentation.createFor(
        ScalaFutureInstrumentation.configuredInstrumentations(one), one, loader);
    // create(ScalaFutureMetadata, ClassLoader) is the longest match for its parameters
    assertSame(ScalaFutureMetadata.DEFAULT, single.metadata);
    // The loader given to createFor reaches the factory unchanged.
    assertSame(loader, single.loader);
    Config two = ConfigFactory.parseString("cinnamon.scala.future.instrumentations = "
        + "[cinnamon.agent.future.RecordingFutureInstrumentation, cinnamon.agent.future.RecordingFutureInstrumentation]");
    // Two names, even of the same class, are combined into a ScalaFutureEnsemble.
    assertTrue(ScalaFutureInstrumentation.createFor(ScalaFutureInstrumentation.configuredInstrumentations(two), two, loader) instanceof ScalaFutureEnsemble);
    Config disabled = ConfigFactory.parseString("cinnamon.scala.future.instrumentations = "
        + "[cinnamon.agent.future.RecordingFutureInstrumentation, cinnamon.instrument.scala.future.NoScalaFutureInstrumentation]");
    ScalaFutureInstrumentation remaining = ScalaFutureInstrumentation.createFor(ScalaFutureInstrumentation.configuredInstrumentations(disabled), disabled, loader);
    // With NoScalaFutureInstrumentation in the list, createFor returns the recording instance
    // alone rather than an ensemble. Its metadata is still a MultiScalaFutureMetadata, with index
    // 0, matching its first place in the list.
    assertEquals(0, ((ScalaFutureEnsemble.MultiScalaFutureMetadata) ((RecordingFutureInstrumentation) remaining).metadata).index);
    Config missing = ConfigFactory.parseString("cinnamon.scala.future.instrumentations = [cinnamon.agent.future.Missing]");
    // A class name that cannot be loaded makes createFor fall back to the shared no-op instance
    // instead of throwing.
    assertSame(NoScalaFutureInstrumentation.create(), ScalaFutureInstrumentation.createFor(ScalaFutureInstrumentation.configuredInstrumentations(missing), missing, loader));
  }
}
