package akka.cluster.singleton

import akka.actor.{ Actor, ExtendedActorSystem, FSM }
import akka.cluster.Cluster
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Same-name copy of ClusterSingletonManager, read as bytes only: its wrapper reports the singleton
 * starting on the oldest node. The settings field is declared for it; the real one is read.
 */
abstract class ClusterSingletonManager extends Actor {
  private[this] val akka$cluster$singleton$ClusterSingletonManager$$settings: ClusterSingletonManagerSettings = null

  def cluster: Cluster
  def gotoOldest(): FSM.State[_, _]

  def aroundGotoOldest(): FSM.State[_, _] = {
    val state = gotoOldest()
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      system.instrumentation.asInstanceOf[RemoteInstrumentation].clusterSingletonEvent(cluster.selfAddress, "Oldest",
        akka$cluster$singleton$ClusterSingletonManager$$settings.role.orNull, akka$cluster$singleton$ClusterSingletonManager$$settings.singletonName)
    state
  }
}
