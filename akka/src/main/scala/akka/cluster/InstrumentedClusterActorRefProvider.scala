package akka.cluster

import akka.actor.{ ActorSystem, ActorSystemImpl, DynamicAccess }
import akka.cluster.ClusterEvent._
import akka.event.EventStream
import akka.remote.RemoteActorRefProvider
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its members are copied into ClusterActorRefProvider: the mark of an instrumented Akka Cluster,
 * and a wrapper that subscribes the cluster event listener once the provider has started the
 * cluster.
 */
abstract class InstrumentedClusterActorRefProvider(
  _systemName:    String,
  _settings:      ActorSystem.Settings,
  _eventStream:   EventStream,
  _dynamicAccess: DynamicAccess)
  extends RemoteActorRefProvider(_systemName, _settings, _eventStream, _dynamicAccess) {

  def cnmInstrumented: Boolean = true
  def cnmInstrumented_=(instrumented: Boolean): Unit = ()

  def aroundInit(system: ActorSystemImpl): Unit = {
    init(system)
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      val cluster = Cluster(system)
      cluster.subscribe(new InstrumentationClusterEventListener(cluster, system.instrumentation.asInstanceOf[RemoteInstrumentation]),
        InitialStateAsEvents, classOf[MemberEvent], classOf[ReachabilityEvent], classOf[LeaderChanged], classOf[RoleLeaderChanged])
    }
  }
}
