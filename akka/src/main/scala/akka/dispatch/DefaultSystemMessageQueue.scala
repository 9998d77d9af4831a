package akka.dispatch

import akka.actor.ActorRef
import akka.dispatch.sysmsg.SystemMessage

/**
 * Same-name copy of the trait DefaultSystemMessageQueue, read as bytes only: its systemEnqueue
 * replaces the original, which is kept as originalSystemEnqueue.
 */
trait DefaultSystemMessageQueue { self: Mailbox =>

  def originalSystemEnqueue(receiver: ActorRef, message: SystemMessage): Unit

  def systemEnqueue(receiver: ActorRef, message: SystemMessage): Unit = {
    val cell = actor
    if ((cell ne null) && cell.system.hasInstrumentation)
      message.cnmContext_=(cell.system.instrumentation.systemMessageSent(receiver, message))
    originalSystemEnqueue(receiver, message)
  }
}
