/*
 * Runs PersistenceProgram in a separate JVM under the agent, with RECORDING as the actor
 * instrumentation. It checks that the program recovered three items and that recovery, persist
 * failure, rejection and permitter events were printed.
 */
package cinnamon.agent.persistence;

import akka.persistence.PersistentActor;
import org.junit.Test;

import java.io.File;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static cinnamon.agent.akka.ActorInstrumentationTest.AKKA;
import static cinnamon.agent.akka.ActorInstrumentationTest.CONFIG;
import static cinnamon.agent.akka.ActorInstrumentationTest.RECORDING;
import static org.junit.Assert.assertTrue;

/**
 * A PersistentActor on a journal of the test's own, under the agent.
 */
public class PersistenceInstrumentationTest {

  @Test
  public void recoveryAndPersistFailuresReachTheInstrumentation() throws Exception {
    // The system property sets element 0 of akka.instrumentations, which selects the RECORDING
    // instrumentation for this run.
    String output = run(0, "-javaagent:" + AGENT, "-Dakka.instrumentations.0=" + RECORDING, "-cp",
        String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG, location(PersistentActor.class)),
        "cinnamon.agent.persistence.PersistenceProgram");
    assertTrue(output, output.contains("recovered 3"));
    // Inside these patterns, .* skips whatever is printed between the event name and its detail,
    // and \\d+ accepts any run of digits.
    for (String event : new String[]{"recoveryStarted", "recoveryDone", "persistFailed .* crash 1 journal down",
        "persistRejected .* reject 1 rejected", "recoveryFailed .* replay failed", "recoveryPermitterStatus \\d+ \\d+ \\d+"}) {
      assertTrue(event, output.matches("(?s).*event " + event + ".*"));
    }
  }
}
