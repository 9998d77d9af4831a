package akka.cluster

import akka.actor.{ Actor, Address, ExtendedActorSystem, ReceiveTimeout }
import cinnamon.instrument.akka.RemoteInstrumentation

import scala.collection.JavaConverters._

/**
 * Same-name copy of JoinSeedNodeProcess, read as bytes only: each time the seed nodes give no
 * answer, the node's failure to join is reported. The fields are declared for the wrapper; the
 * real ones are read.
 */
abstract class JoinSeedNodeProcess extends Actor {
  private[this] val akka$cluster$JoinSeedNodeProcess$$seedNodes: scala.collection.immutable.IndexedSeq[Address] = null
  private[this] var attempt: Int = 0

  def selfAddress: Address

  def aroundAroundReceive(receive: Receive, message: Any): Unit = {
    aroundReceive(receive, message)
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (message == ReceiveTimeout && system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      system.instrumentation.asInstanceOf[RemoteInstrumentation]
        .clusterNodeUnableToJoin(selfAddress, new java.util.HashSet[Address](akka$cluster$JoinSeedNodeProcess$$seedNodes.asJava), attempt)
  }
}
