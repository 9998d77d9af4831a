package akka.cluster.sharding

import akka.actor.{ Actor, ActorRef, Address, ExtendedActorSystem }
import akka.cluster.Cluster
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its members are copied into Shard: the entities that a shard starts and that terminate are
 * reported with the count of entities it holds.
 */
abstract class InstrumentedShard extends Actor {
  var cnmInstrumentation: RemoteInstrumentation = _
  var cnmSelfAddress: Address = _
  var cnmTypeName: String = _
  var cnmShardId: String = _

  def getEntity(id: String): ActorRef
  def refById: Map[String, ActorRef]

  /** Inlined into the constructor. */
  def shardInitialized(typeName: String, shardId: String): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      cnmInstrumentation = system.instrumentation.asInstanceOf[RemoteInstrumentation]
      cnmSelfAddress = Cluster(system).selfAddress
      cnmTypeName = typeName
      cnmShardId = shardId
    }
  }

  /** Inlined at the end of entityTerminated. */
  def entityTerminated(ref: ActorRef): Unit =
    if (cnmInstrumentation ne null) cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, ref, cnmTypeName, cnmShardId, refById.size)

  def aroundGetEntity(id: String): ActorRef = {
    val entities = refById.size
    val entity = getEntity(id)
    if ((cnmInstrumentation ne null) && refById.size != entities)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, entity, cnmTypeName, cnmShardId, refById.size)
    entity
  }
}
