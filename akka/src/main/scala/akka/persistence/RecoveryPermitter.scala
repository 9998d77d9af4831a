package akka.persistence

import akka.actor.{ Actor, ExtendedActorSystem }

/**
 * Same-name copy of RecoveryPermitter, read as bytes only: the marker accessors, and a wrapper
 * that reports the permits after each message. The members named after the real class's fields
 * are declared for the wrapper; the real ones are called.
 */
class RecoveryPermitter(maxPermits: Int) extends Actor {

  def cnmInstrumented: Boolean = true
  def cnmInstrumented_=(instrumented: Boolean): Unit = ()

  def akka$persistence$RecoveryPermitter$$usedPermits: Int = 0
  def akka$persistence$RecoveryPermitter$$maxPendingStats: Int = 0
  def akka$persistence$RecoveryPermitter$$pending: java.util.LinkedList[akka.actor.ActorRef] = null

  def receive: Receive = Actor.emptyBehavior

  def aroundAroundReceive(receive: Receive, message: Any): Unit = {
    aroundReceive(receive, message)
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation)
      system.instrumentation.recoveryPermitterStatus(self, akka$persistence$RecoveryPermitter$$usedPermits,
        akka$persistence$RecoveryPermitter$$maxPendingStats, akka$persistence$RecoveryPermitter$$pending.size)
  }
}
