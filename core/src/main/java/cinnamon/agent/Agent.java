/*
 * Entry class for the Java agent. Each JVM-facing entry point hands control to CoreAgent along
 * with a new instance of this class. CoreAgent then calls back through the AgentDelegate methods
 * to get two things: the filter adders that decide which loaded classes get instrumented, and the
 * text of the startup greeting.
 */
package cinnamon.agent;

import cinnamon.agent.akka.actor.AkkaActorInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterInstrumenter;
import cinnamon.agent.akka.cluster.sharding.AkkaClusterShardingInstrumenter;
import cinnamon.agent.akka.cluster.tools.AkkaClusterToolsInstrumenter;
import cinnamon.agent.akka.contrib.AkkaContribInstrumenter;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.persistence.AkkaPersistenceInstrumenter;
import cinnamon.agent.akka.remote.AkkaRemoteInstrumenter;
import cinnamon.agent.akka.sbr.AkkaSplitBrainResolverInstrumenter;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter;
import cinnamon.agent.cinnamon.CinnamonInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.agent.scala.future.ScalaFutureInstrumenter;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

public class Agent implements AgentDelegate {

  /**
   * The JVM calls this when the agent is given on the command line, before the application's main
   * method runs.
   */
  public static void premain(final String agentArgs, final Instrumentation instrumentation) {
    CoreAgent.premain(agentArgs, instrumentation, new Agent());
  }

  /**
   * Called when the agent is attached to a running JVM; it goes through the same CoreAgent.premain
   * setup as loading at startup.
   */
  public static void agentmain(final String agentArgs, final Instrumentation instrumentation) {
    CoreAgent.premain(agentArgs, instrumentation, new Agent());
  }

  public static void main(final String[] args) {
    CoreAgent.main(args, new Agent());
  }

  /**
   * Private, so instances are only made by the entry points above.
   */
  private Agent() {
  }

  @Override
  public List<TransformerFilterAdder> getTransformerFilterAdders() {
    // A fixed-size list with one adder for each supported Scala, Akka, agent or Play module.
    return Arrays.asList(
        ScalaInstrumenter.instance,
        ScalaFutureInstrumenter.instance,
        AkkaActorInstrumenter.instance,
        AkkaRemoteInstrumenter.instance,
        AkkaClusterInstrumenter.instance,
        AkkaClusterShardingInstrumenter.instance,
        AkkaClusterToolsInstrumenter.instance,
        AkkaContribInstrumenter.instance,
        AkkaSplitBrainResolverInstrumenter.instance,
        AkkaPersistenceInstrumenter.instance,
        AkkaStreamInstrumenter.instance,
        AkkaHttpInstrumenter.instance,
        CinnamonInstrumenter.instance,
        PlayInstrumenter.instance
    );
  }

  @Override
  public String infoGreetingMessage() {
    return "Agent version " + Version.current;
  }
}
