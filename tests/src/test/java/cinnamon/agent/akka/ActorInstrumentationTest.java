/*
 * Runs ActorProgram under the agent. The instrumentations are named through
 * akka.instrumentations.N system properties, and the test checks the event lines that
 * RecordingActorInstrumentation prints, tagged "single" for one instance or "slot=N" inside an
 * ensemble. It also calls ActorInstrumentation.create directly to check which kind comes back for
 * zero, one, two or an unloadable class name. Finally it unpacks the akka-actor jar into a
 * directory and rewrites it offline. A second pass over that directory must detect the earlier
 * rewrite and leave the bytes as they are.
 */
package cinnamon.agent.akka;

import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.Ensemble;
import cinnamon.instrument.akka.NoActorInstrumentation;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * An Akka 2.5.18 program under the agent, and how the SPI picks the instrumentation.
 */
public class ActorInstrumentationTest {

  /**
   * The jar or directory holding akka-actor, found through ActorSystem's code source.
   */
  public static final String AKKA = location(ActorSystem.class);
  public static final String CONFIG = location(Config.class);
  /**
   * Named as a string so it can be passed through system properties and config.
   */
  public static final String RECORDING = "cinnamon.agent.akka.RecordingActorInstrumentation";

  static String program(String... instrumentations) throws Exception {
    // Four fixed slots plus one per name: -javaagent, the properties, -cp, the classpath and the
    // main class. With two names the length is 6, the properties sit at 1 and 2, and -cp at 3.
    String[] command = new String[instrumentations.length + 4];
    // Shifted by one because slot 0 holds the -javaagent argument, which is filled in just after
    // this loop.
    for (int i = 0; i < instrumentations.length; i++) command[i + 1] = "-Dakka.instrumentations." + i + "=" + instrumentations[i];
    command[0] = "-javaagent:" + AGENT;
    command[instrumentations.length + 1] = "-cp";
    command[instrumentations.length + 2] = String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG);
    command[instrumentations.length + 3] = "cinnamon.agent.akka.ActorProgram";
    String output = run(0, command);
    // Checked on every run, including the one without instrumentations, so the program must finish
    // its whole script in each case.
    for (String reply : Arrays.asList("done one", "done two", "released", "done after", "done routed", "stopped")) {
      assertTrue(output, output.contains("reply " + reply));
    }
    return output;
  }

  /** Each line is found after the one before it. */
  static void assertInOrder(String output, String tag, String... lines) {
    int from = 0;
    for (String line : lines) {
      // Turns " @" into the tag: "actorStarted worker @ id=6" with tag "single" becomes "event
      // actorStarted worker single id=6".
      int found = output.indexOf("event " + line.replace(" @", " " + tag), from);
      assertTrue(line + " after position " + from + " in\n" + output, found >= 0);
      // The next search starts at the match itself, not past it, so two identical consecutive
      // lines may match the same position.
      from = found;
    }
  }

  static void assertWorkerEvents(String output, String tag) {
    // the program tells from its own thread while the actor starts on the dispatcher's
    for (String event : Arrays.asList("actorTold worker @ id=6 one", "actorScheduled worker @ id=6")) {
      // Checked for presence only, with no ordering, because these two events come from different
      // threads.
      assertTrue(output, output.contains("event " + event.replace("@", tag)));
    }
    // Each listed event must appear no earlier than the one before it; the routed events use the
    // same tag for router and worker.
    assertInOrder(output, tag, "systemStarted program @", "actorCreated worker @ id=6", "actorStarted worker @ id=6",
        "actorReceived worker @ id=6 one told-one",
        "actorCompleted worker @ id=6 one received-one", "actorReceived worker @ id=6 two told-two", "eventActorFailure worker @ id=6 worker failed",
        "actorStashed worker @ id=6 hold told-hold", "actorUnstashed worker @ id=6 hold told-hold", "routerActorReceived router @",
        "routerActorCompleted router @ id=6 @",
        "actorReceived worker @ id=6 PoisonPill", "eventDeadLetter worker @ id=6 late", "systemShutdown program @");
    // the stop is reported once the watcher has heard of it, which may follow the dead letter
    assertInOrder(output, tag, "actorReceived worker @ id=6 PoisonPill", "actorStopped worker @", "systemShutdown program @");
    // The dispatcher line has no "@", so the tag is simply appended.
    assertTrue(output, output.contains("event dispatcherCreated akka.actor.default-dispatcher " + tag));
  }

  @Test
  public void aUserInstrumentationReceivesTheActorCallbacks() throws Exception {
    assertWorkerEvents(program(RECORDING), "single");
  }

  @Test
  public void anEnsembleGivesEachInstrumentationItsOwnSlot() throws Exception {
    String output = program(RECORDING, RECORDING);
    // Both tags are searched in one output, so each ensemble member must report every worker event
    // on its own.
    assertWorkerEvents(output, "slot=0");
    assertWorkerEvents(output, "slot=1");
  }

  @Test
  public void withoutInstrumentationsNothingIsReported() throws Exception {
    // A bare agent with no instrumentations prints no line containing "event ".
    assertFalse(program().contains("event "));
  }

  @Test
  public void picksNoneOneOrAnEnsemble() throws Exception {
    // This system's config lists the recording class twice, and the third create below reads
    // exactly that list.
    ActorSystem system = ActorSystem.create("choice", ConfigFactory.parseString("akka.instrumentations = [" + RECORDING + ", " + RECORDING + "]"));
    try {
      ExtendedActorSystem extended = (ExtendedActorSystem) system;
      Config config = system.settings().config();
      // assertSame: an empty list gives the shared NoActorInstrumentation instance, not a new one.
      assertSame(NoActorInstrumentation.create(), ActorInstrumentation.create(Collections.emptyList(), extended.dynamicAccess(), "choice", config, system.eventStream()));
      assertTrue(ActorInstrumentation.create(Collections.singletonList(RECORDING), extended.dynamicAccess(), "choice", config, system.eventStream())
          instanceof RecordingActorInstrumentation);
      assertTrue(ActorInstrumentation.create(config.getStringList("akka.instrumentations"), extended.dynamicAccess(), "choice", config, system.eventStream())
          instanceof Ensemble);
      // A class name that cannot be loaded gives the shared no-op instance instead of an
      // exception.
      assertSame(NoActorInstrumentation.create(), ActorInstrumentation.create(Collections.singletonList("cinnamon.agent.akka.Missing"),
          extended.dynamicAccess(), "choice", config, system.eventStream()));
    } finally {
      system.terminate();
    }
  }

  @Test
  public void rewritesAkkaActorOfflineOnce() throws Exception {
    Path directory = Files.createTempDirectory("akka-actor");
    try (ZipFile jar = new ZipFile(AKKA)) {
      for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        // Directory entries are skipped; each file's parent directories are created as needed
        // before the copy.
        if (entry.isDirectory()) continue;
        Files.createDirectories(directory.resolve(entry.getName()).getParent());
        Files.copy(jar.getInputStream(entry), directory.resolve(entry.getName()));
      }
    }
    Path actorCell = directory.resolve("akka/actor/ActorCell.class");
    byte[] original = Files.readAllBytes(actorCell);
    // the descriptors that 2.5.18 needs (checkReceiveTimeout(Z), the six-argument ActorSystemImpl) all match
    run(0, "-jar", AGENT, "-d", directory.toString(), "-cp", SCALA_LIBRARY + File.pathSeparator + CONFIG, "-fatal-errors");
    byte[] rewritten = Files.readAllBytes(actorCell);
    // ActorCell must change, which shows the rewrite actually ran.
    assertFalse(Arrays.equals(original, rewritten));
    // The rewrite also adds the agent's own classes, such as Ensemble, into the directory.
    assertTrue(Files.exists(directory.resolve("cinnamon/instrument/akka/Ensemble.class")));
    // The second pass drops the config library from the classpath and runs without -fatal-errors.
    String output = run(0, "-jar", AGENT, "-d", directory.toString(), "-cp", SCALA_LIBRARY);
    assertTrue(output, output.contains("Found pre-instrumented version of Akka Actor"));
    // The second pass leaves ActorCell byte for byte as the first pass wrote it.
    assertArrayEquals(rewritten, Files.readAllBytes(actorCell));
  }
}
