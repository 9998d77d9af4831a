package akka.dispatch

import java.util.Queue

import akka.actor.{ ActorRef, ActorRefWithCell }

/**
 * Inlined into the bounded queues, where a message that cannot be enqueued in time goes to the
 * dead letters. The queues are classes and traits alike, so the bodies use their arguments only.
 */
trait InstrumentedMessageQueue {

  def actorMessageDropped(receiver: ActorRef, handle: Envelope): Unit =
    if (receiver.isInstanceOf[ActorRefWithCell]) {
      val system = receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl
      if (system.hasInstrumentation)
        system.instrumentation.actorMessageDropped(receiver, handle.message, handle.sender, handle.cnmContext)
    }

  def actorMessageDropped(queue: Queue[Envelope], receiver: ActorRef, handle: Envelope): Unit =
    if (receiver.isInstanceOf[ActorRefWithCell]) {
      val system = receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl
      if (system.hasInstrumentation)
        system.instrumentation.actorMessageDropped(receiver, handle.message, handle.sender, handle.cnmContext)
    }
}
