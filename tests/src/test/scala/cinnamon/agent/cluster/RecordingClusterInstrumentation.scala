/*
 * Prints one line for each cluster, singleton, sharding and split brain resolver callback, tagged
 * with the node name so that output from several actor systems in one JVM can be told apart. The
 * companion's create reads that name from cinnamon.test.node in the system's config and builds one
 * instance. Every override passes through event, which writes "event <node> <callback> <detail>"
 * to standard output. Callbacks that are not overridden keep the behaviour of
 * EmptyRemoteInstrumentation.
 */
package cinnamon.agent.cluster

import akka.actor.{ ActorRef, Address, Props }
import cinnamon.instrument.akka.{ ActorInstrumentation, EmptyRemoteInstrumentation }
import com.typesafe.config.Config

/** Prints the cluster callbacks of one node, named in its config. */
class RecordingClusterInstrumentation(system: String) extends EmptyRemoteInstrumentation {
  /**
   * This is the single output format for all callbacks, so a test can match lines by node and
   * callback, for example "event A shardRetrieved counter 1".
   */
  private def event(name: String, detail: Any): Unit = println(s"event $system $name $detail")

  override def clusterCurrentState(local: Address, members: java.util.Set[Address], unreachable: java.util.Set[Address], leader: Address): Unit =
    // Prints only counts and booleans, not addresses. The leader may be null. A three-member
    // cluster seen from one of its members that has a leader prints "3 true true".
    event("clusterCurrentState", s"${members.size} ${members.contains(local)} ${leader != null}")
  override def clusterMemberEvent(local: Address, address: Address, eventType: String, upNumber: Long, status: String, roles: String): Unit =
    // Only the member's system name, the event type and the status are printed; upNumber and roles
    // are dropped.
    event("clusterMemberEvent", s"${address.system} $eventType $status")
  override def clusterDomainEvent(local: Address, address: Address, eventType: String, receivingActor: String): Unit =
    event("clusterDomainEvent", eventType)
  override def clusterNodeUnableToJoin(local: Address, seeds: java.util.Set[Address], retries: Int): Unit =
    // Only the number of seed addresses is printed; the retry count is dropped.
    event("clusterNodeUnableToJoin", seeds.size)
  override def clusterSingletonEvent(local: Address, eventType: String, role: String, id: String): Unit =
    event("clusterSingletonEvent", s"$eventType $id")
  override def shardRegionStarted(local: Address, region: ActorRef, typeName: String, props: Props): Unit = event("shardRegionStarted", typeName)
  override def shardRegionStopped(local: Address, region: ActorRef, typeName: String, props: Props): Unit = event("shardRegionStopped", typeName)
  override def shardRegionMessageDelivered(local: Address, region: ActorRef, typeName: String): Unit = event("shardRegionMessageDelivered", typeName)
  override def shardRetrieved(local: Address, typeName: String, shard: ActorRef, id: String): Unit = event("shardRetrieved", s"$typeName $id")
  override def shardEntityUpdates(local: Address, entity: ActorRef, typeName: String, shardId: String, count: Long): Unit =
    // The entity is shown by its actor name, followed by the count the callback passes.
    event("shardEntityUpdates", s"$typeName ${entity.path.name} $count")
  override def splitBrainResolverDecision(local: Address, decision: String, reachable: java.util.Set[Address], unreachable: java.util.Set[Address]): Unit =
    // Prints the decision followed by the sizes of the reachable and unreachable sets.
    event("splitBrainResolverDecision", s"$decision ${reachable.size} ${unreachable.size}")
}

object RecordingClusterInstrumentation {
  /**
   * getString throws a config exception if cinnamon.test.node is missing, so every system using
   * this instrumentation must set it.
   */
  def create(config: Config): ActorInstrumentation = new RecordingClusterInstrumentation(config.getString("cinnamon.test.node"))
}
