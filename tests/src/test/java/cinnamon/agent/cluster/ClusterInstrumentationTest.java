/*
 * Runs ClusterProgram in a separate JVM under the agent, then checks its standard output in two
 * passes. The first pass looks for plain lines the program prints. The second matches regular
 * expressions against the event lines the instrumentation prints. The classpath adds the cluster,
 * sharding, singleton, distributed data, persistence and split brain resolver libraries to the
 * base Akka and Scala jars.
 */
package cinnamon.agent.cluster;

import akka.cluster.Cluster;
import akka.cluster.sharding.ClusterSharding;
import akka.cluster.singleton.ClusterSingletonManager;
import akka.cluster.ddata.DistributedData;
import akka.persistence.Persistence;
import com.calvotor.akka.sbr.SplitBrainResolverProvider;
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
import static org.junit.Assert.assertTrue;

/**
 * A cluster of Akka 2.5.18 systems on 127.0.0.1 under the agent, with sharding, a singleton and the
 * stand-in split brain resolver.
 */
public class ClusterInstrumentationTest {

  @Test
  public void clusterShardingSingletonAndResolverEventsReachTheInstrumentation() throws Exception {
    // Each location(...) call names one class from a library the program needs, so that library's
    // location joins the classpath. Dropping one leaves the child JVM without that library.
    String output = run(0, "-javaagent:" + AGENT, "-cp", String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG,
        location(akka.remote.RemoteActorRefProvider.class), location(akka.stream.Materializer.class), location(org.reactivestreams.Publisher.class),
        location(akka.protobuf.Message.class), location(org.jboss.netty.channel.Channel.class), location(Cluster.class),
        location(ClusterSharding.class), location(ClusterSingletonManager.class), location(DistributedData.class), location(Persistence.class),
        location(SplitBrainResolverProvider.class)), "cinnamon.agent.cluster.ClusterProgram");
    // contains ignores order and position. The whole output is passed as the failure message, so a
    // failed run prints everything the program wrote.
    for (String line : Arrays.asList("cluster up", "sharded hello 1", "sharded hello 2", "majority removed C")) {
      assertTrue(output, output.contains(line));
    }
    // Character classes such as [ABC] accept any one of the listed prefixes, and \\d accepts any
    // single digit, so these events may come from any of those prefixes.
    for (String event : Arrays.asList("A clusterMemberEvent cluster MemberUp Up", "A clusterCurrentState \\d true true", "D clusterNodeUnableToJoin 1",
        "A shardRegionStarted counter", "A shardRegionMessageDelivered counter", "[ABC] shardRetrieved counter \\d", "[ABC] shardEntityUpdates counter 1 1",
        "[ABC] shardEntityUpdates counter 2 1", "A shardRegionStopped counter", "A clusterSingletonEvent Oldest singleton",
        "[AB] splitBrainResolverDecision DownUnreachable 2 1")) {
      // matches must cover the whole string, hence the leading and trailing .*; (?s) lets . cross
      // newlines. For example, "A shardRegionStarted counter" passes when any line holds "event A
      // shardRegionStarted counter".
      assertTrue(event, output.matches("(?s).*event " + event + ".*"));
    }
  }
}
