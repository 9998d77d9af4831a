package akka.persistence

import akka.actor.{ Actor, ExtendedActorSystem }

/**
 * Same-name copy of the trait Eventsourced, read as bytes only: each method is inlined at the end
 * of the method of the real trait that takes the same arguments.
 */
trait Eventsourced extends Actor {

  /** Inlined into startRecovery. */
  def start(recovery: Recovery): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation) system.instrumentation.recoveryStarted(self)
  }

  /** Inlined into onReplaySuccess. */
  def recoverySuccess(): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation) system.instrumentation.recoveryDone(self)
  }

  /** Inlined into onRecoveryFailure. */
  def recoveryFailure(cause: Throwable, event: Option[Any]): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation) system.instrumentation.recoveryFailed(self, cause, event.orNull)
  }

  /** Inlined into onPersistFailure. */
  def persistFailure(cause: Throwable, event: Any, seqNr: Long): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation) system.instrumentation.persistFailed(self, cause, event, seqNr)
  }

  /** Inlined into onPersistRejected. */
  def persistRejected(cause: Throwable, event: Any, seqNr: Long): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation) system.instrumentation.persistRejected(self, cause, event, seqNr)
  }
}
