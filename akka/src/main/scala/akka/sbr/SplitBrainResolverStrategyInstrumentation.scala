package akka.sbr

import akka.actor.{ Address, ExtendedActorSystem }
import akka.cluster.Cluster
import cinnamon.instrument.akka.RemoteInstrumentation
import com.calvotor.akka.sbr.SplitBrainResolver.{ Decision, Strategy }

/**
 * Its wrapper reports each decision of a strategy, with the members that the node reaches and
 * those it does not.
 */
abstract class SplitBrainResolverStrategyInstrumentation extends Strategy {
  def decide(): Decision

  def aroundDecide(): Decision = {
    val decision = decide()
    val system = _actorSystem.asInstanceOf[ExtendedActorSystem]
    if ((system ne null) && system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      // loops, not closures: the wrapper is copied without the members a closure would need
      val state = Cluster(system).state
      val reachable = new java.util.HashSet[Address]
      val unreachable = new java.util.HashSet[Address]
      val members = state.members.iterator
      while (members.hasNext) reachable.add(members.next().address)
      val lost = state.unreachable.iterator
      while (lost.hasNext) {
        val address = lost.next().address
        unreachable.add(address)
        reachable.remove(address)
      }
      system.instrumentation.asInstanceOf[RemoteInstrumentation]
        .splitBrainResolverDecision(Cluster(system).selfAddress, decision.toString, reachable, unreachable)
    }
    decision
  }
}
