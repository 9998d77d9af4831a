/*
 * Runs StreamProgram in a separate JVM under the agent with PrintingStreamInstrumentation selected
 * by a system property. It checks the program's results and then the callback events and the
 * contexts they pass on. A second test builds an actor system in this JVM and calls the SPI's
 * createFor to see which instrumentation it picks from an empty list, a single name and the
 * system's configured pair.
 */
package cinnamon.agent.stream;

import akka.actor.ActorSystem;
import akka.stream.ActorMaterializer;
import cinnamon.instrument.akka.stream.AkkaStreamEnsemble;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation;
import com.typesafe.config.ConfigFactory;
import org.junit.Test;
import org.reactivestreams.Publisher;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static cinnamon.agent.akka.ActorInstrumentationTest.AKKA;
import static cinnamon.agent.akka.ActorInstrumentationTest.CONFIG;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Akka Streams 2.5.18 under the agent, and how the SPI picks the instrumentation.
 */
public class StreamInstrumentationTest {

  /**
   * Used both as a configuration value and as a class name handed directly to createFor.
   */
  static final String PRINTING = "cinnamon.agent.stream.PrintingStreamInstrumentation";

  @Test
  public void aUserInstrumentationReceivesTheStreamCallbacks() throws Exception {
    // The system property sets element 0 of akka.stream.instrumentations, which selects the
    // printing instrumentation.
    String output = run(0, "-javaagent:" + AGENT, "-Dakka.stream.instrumentations.0=" + PRINTING, "-cp",
        String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG, location(ActorMaterializer.class), location(Publisher.class)),
        "cinnamon.agent.stream.StreamProgram");
    for (String line : Arrays.asList("result 30,50,70,90,110", "failed Failure(java.lang.IllegalStateException: bad element)", "took Vector(1)")) {
      assertTrue(output, output.contains(line));
    }
    // each callback gets the context that the one before it returned
    for (String event : Arrays.asList("materializeStarted", "materializeCompleted  materializeStarted", "stageMaterialized",
        "connectionMaterialized c1", "inputBoundaryMaterialized", "outputBoundaryMaterialized", "elementPulled c\\d+",
        "processPullStarted c\\d+ elementPulled", "elementPushed c\\d+ 1", "processPushStarted c\\d+ elementPushed",
        "elementGrabbed c\\d+ 1 elementPushed", "boundaryEventScheduled", "boundaryEventStarted  boundaryEventScheduled",
        "boundaryEventCompleted  boundaryEventStarted", "bufferEnqueued  2", "bufferDequeued  bufferEnqueued",
        "onUpstreamFinishStarted c\\d+ connectionCompleted", "onUpstreamFinishCompleted c\\d+ onUpstreamFinishStarted", "stageFinalized",
        "stageFailed  bad element", "onUpstreamFailureStarted c\\d+ connectionFailed", "onUpstreamFailureCompleted c\\d+ onUpstreamFailureStarted",
        "onDownstreamFinishStarted c\\d+ connectionCanceled", "onDownstreamFinishCompleted c\\d+ onDownstreamFinishStarted")) {
      // Events without a connection carry two spaces, as in "materializeCompleted
      // materializeStarted", and c\\d+ accepts any connection label.
      assertTrue(event, output.matches("(?s).*event " + event + ".*"));
    }
  }

  @Test
  public void picksNoneOneOrAnEnsemble() {
    // The system's configuration lists PRINTING twice, which only createFor(system) reads. The
    // other two calls pass their lists explicitly.
    ActorSystem system = ActorSystem.create("choice",
        ConfigFactory.parseString("akka.stream.instrumentations = [" + PRINTING + ", " + PRINTING + "]"));
    try {
      // An empty list yields the shared no-op instance, whatever the system's configuration says.
      assertSame(NoAkkaStreamInstrumentation.create(), AkkaStreamInstrumentation.createFor(Collections.emptyList(), system));
      // A single name yields that class's own instance, not an ensemble.
      assertTrue(AkkaStreamInstrumentation.createFor(Collections.singletonList(PRINTING), system) instanceof PrintingStreamInstrumentation);
      // Two configured entries, even of the same class, are combined into an AkkaStreamEnsemble.
      assertTrue(AkkaStreamInstrumentation.createFor(system) instanceof AkkaStreamEnsemble);
    } finally {
      // Terminating in finally stops the actor system even when an assertion fails.
      system.terminate();
    }
  }
}
