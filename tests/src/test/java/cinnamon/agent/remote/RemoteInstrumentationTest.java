/*
 * Runs RemoteProgram in a separate JVM under the agent, with two actor systems prefixed A and B in
 * the event lines. The first two tests select classic remoting or Artery through a program
 * argument and check, through the same list of events, that the context A's instrumentation
 * returns is read back on B. The last test leaves the peer uninstrumented and checks that A still
 * reports while B prints nothing.
 */
package cinnamon.agent.remote;

import akka.remote.RemoteActorRefProvider;
import org.jboss.netty.channel.Channel;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static cinnamon.agent.akka.ActorInstrumentationTest.AKKA;
import static cinnamon.agent.akka.ActorInstrumentationTest.CONFIG;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two Akka 2.5.18 systems on 127.0.0.1 under the agent, over classic remoting and over Artery.
 */
public class RemoteInstrumentationTest {

  static String program(String... args) throws Exception {
    // Unlike the future test's helper, the extra arguments go after the main class, so they reach
    // the program rather than the JVM. For example, program("classic", "uninstrumented") builds
    // six entries.
    String[] command = new String[4 + args.length];
    command[0] = "-javaagent:" + AGENT;
    command[1] = "-cp";
    // Netty backs classic remoting and Aeron with Agrona backs Artery, so one classpath serves
    // both transports.
    command[2] = String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG, location(RemoteActorRefProvider.class),
        location(akka.stream.Materializer.class), location(org.reactivestreams.Publisher.class), location(akka.protobuf.Message.class),
        location(Channel.class), location(io.aeron.Aeron.class), location(org.agrona.DirectBuffer.class));
    command[3] = "akka.remote.RemoteProgram";
    System.arraycopy(args, 0, command, 4, args.length);
    String output = run(0, command);
    // Every run must show that the reply came back, whichever transport or peer setup was used.
    assertTrue(output, output.contains("reply ping"));
    return output;
  }

  /**
   * Shared by both transport tests, so both must produce the same events and contexts.
   */
  static void assertRemoteEvents(String output) {
    // the context that A's instrumentation returns is what B's reads back
    for (String event : Arrays.asList("A remoteActorTold ping", "A remoteSerializeContext A-told-ping", "A remoteMessageSent ping A-told-ping size=\\d+",
        "B remoteDeserializeContext A-told-ping", "B remoteMessageReceived ping A-told-ping", "B remoteMessageDispatch ping A-told-ping",
        "B remoteMessageCompleted ping dispatched-A-told-ping", "A remoteNodeQuarantined A B test", "A remotePhiAccrualValue B")) {
      assertTrue(event, output.matches("(?s).*event " + event + ".*"));
    }
  }

  @Test
  public void classicRemotingCarriesTheContext() throws Exception {
    assertRemoteEvents(program("classic"));
  }

  @Test
  public void arteryCarriesTheContext() throws Exception {
    assertRemoteEvents(program("artery"));
  }

  @Test
  public void aPeerWithoutInstrumentationStillDecodes() throws Exception {
    String output = program("classic", "uninstrumented");
    assertTrue(output, output.contains("event A remoteMessageSent ping A-told-ping"));
    // No line starts with "event B ", so the uninstrumented peer reported nothing even though the
    // message reached it.
    assertFalse(output, output.contains("event B "));
  }
}
