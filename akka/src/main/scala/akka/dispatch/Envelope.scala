package akka.dispatch

import akka.actor.{ ActorRef, ActorSystem }

/**
 * Same-name copy of Envelope, read as bytes only: every envelope gets a context slot, which the
 * helpers read and write.
 */
final case class Envelope private (message: Any, sender: ActorRef) {
  @transient var cnmContext: AnyRef = _
}

object Envelope {
  def apply(message: Any, sender: ActorRef, system: ActorSystem): Envelope = new Envelope(message, sender)
}
