package akka.actor

import akka.dispatch.Envelope

/**
 * Same-name copy of the trait Cell, read as bytes only: its sendMessage replaces the original, so
 * that each message told to an actor is reported and its envelope carries the context.
 */
trait Cell {
  def self: ActorRef
  def system: ActorSystem
  def systemImpl: ActorSystemImpl
  def props: Props
  def sendMessage(msg: Envelope): Unit

  def sendMessage(message: Any, sender: ActorRef): Unit = {
    val envelope = Envelope(message, sender, system)
    if (system.isInstanceOf[ExtendedActorSystem]) {
      val extended = system.asInstanceOf[ExtendedActorSystem]
      if (extended.hasInstrumentation) envelope.cnmContext = extended.instrumentation.actorTold(self, message, sender)
    }
    sendMessage(envelope)
  }
}
