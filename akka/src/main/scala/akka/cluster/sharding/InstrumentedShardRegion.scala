package akka.cluster.sharding

import akka.actor.{ Actor, ActorRef, Address, ExtendedActorSystem, Props }
import akka.cluster.Cluster
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its members are copied into ShardRegion: a region reports its start and stop, the messages it
 * delivers, the shards it finds and those that stop. Without a remote instrumentation its hooks
 * do nothing.
 */
abstract class InstrumentedShardRegion extends Actor {
  var cnmInstrumentation: RemoteInstrumentation = _
  var cnmSelfAddress: Address = _
  var cnmTypeName: String = _
  var cnmEntityProps: Option[Any] = _

  def deliverMessage(message: Any, sender: ActorRef): Unit
  def getShard(id: String): Option[ActorRef]
  def receiveTerminated(ref: ActorRef): Unit
  def shardsByRef: Map[ActorRef, String]

  /** Inlined into the constructor, from Akka 2.5.10, where the entities' props come from a function. */
  def shardRegionInitialized2510(typeName: String, entityProps: Option[String => Props]): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      cnmInstrumentation = system.instrumentation.asInstanceOf[RemoteInstrumentation]
      cnmSelfAddress = Cluster(system).selfAddress
      cnmTypeName = typeName
      cnmEntityProps = entityProps
      cnmInstrumentation.shardRegionStarted(cnmSelfAddress, self, typeName, null)
    }
  }

  /** Inlined into the constructor before Akka 2.5.10, where the entities share one props. */
  def shardRegionInitialized(typeName: String, entityProps: Option[Props]): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      cnmInstrumentation = system.instrumentation.asInstanceOf[RemoteInstrumentation]
      cnmSelfAddress = Cluster(system).selfAddress
      cnmTypeName = typeName
      cnmEntityProps = entityProps
      cnmInstrumentation.shardRegionStarted(cnmSelfAddress, self, typeName, if (entityProps.isDefined) entityProps.get else null)
    }
  }

  override def aroundPostStop(): Unit = {
    postStop()
    if (cnmInstrumentation ne null) cnmInstrumentation.shardRegionStopped(cnmSelfAddress, self, cnmTypeName,
      if (cnmEntityProps.isDefined && cnmEntityProps.get.isInstanceOf[Props]) cnmEntityProps.get.asInstanceOf[Props] else null)
  }

  def aroundDeliverMessage(message: Any, sender: ActorRef): Unit = {
    deliverMessage(message, sender)
    if (cnmInstrumentation ne null) cnmInstrumentation.shardRegionMessageDelivered(cnmSelfAddress, self, cnmTypeName)
  }

  def aroundGetShard(id: String): Option[ActorRef] = {
    val shard = getShard(id)
    if ((cnmInstrumentation ne null) && shard.isDefined) cnmInstrumentation.shardRetrieved(cnmSelfAddress, cnmTypeName, shard.get, id)
    shard
  }

  def aroundReceiveTerminated(ref: ActorRef): Unit = {
    val shardId = shardsByRef.get(ref)
    receiveTerminated(ref)
    if ((cnmInstrumentation ne null) && shardId.isDefined) cnmInstrumentation.shardStopped(cnmSelfAddress, cnmTypeName, shardId.get)
  }
}
