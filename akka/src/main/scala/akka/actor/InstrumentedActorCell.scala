/*
 * Each hook checks hasInstrumentation first and otherwise calls the plain Akka method directly.
 * For a user message, the context that the sender's tell stored on the envelope goes into
 * actorReceived. The value actorReceived returns is then handed back to actorCompleted once invoke
 * ends.
 */
package akka.actor

import akka.dispatch.{ Envelope, MessageDispatcher }
import akka.dispatch.sysmsg.SystemMessage
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Its members are copied into ActorCell: the actor's start, and each message and system message
 * it handles, with the cell as the current actor context meanwhile.
 */
abstract class InstrumentedActorCell(
  _system: ActorSystemImpl,
  _self: InternalActorRef,
  _props: Props,
  _dispatcher: MessageDispatcher,
  _parent: InternalActorRef)
  extends ActorCell(_system, _self, _props, _dispatcher, _parent) {

  /**
   * Inlined into create, after preStart.
   */
  def callActorStarted(): Unit =
    if (system.hasInstrumentation) system.instrumentation.actorStarted(self)

  def aroundCreate(failure: Option[ActorInitializationException]): Unit = {
    ActorInstrumentation.setCurrentActorContext(this)
    // The finally clears the current actor context even when create throws, so a failed start does
    // not leave this cell set as current.
    try create(failure) finally ActorInstrumentation.clearCurrentActorContext()
  }

  def aroundInvoke(envelope: Envelope): Unit =
    if (system.hasInstrumentation) {
      val instrumentation = system.instrumentation
      val context = instrumentation.actorReceived(self, envelope.message, envelope.sender, envelope.cnmContext)
      ActorInstrumentation.setCurrentActorContext(this)
      // actorCompleted runs before the context is cleared, and it also runs when invoke throws, so
      // each actorReceived is paired with one completion.
      try invoke(envelope) finally {
        instrumentation.actorCompleted(self, envelope.message, envelope.sender, context)
        ActorInstrumentation.clearCurrentActorContext()
      }
    } else invoke(envelope)

  def aroundSystemInvoke(message: SystemMessage): Unit =
    if (system.hasInstrumentation) {
      val instrumentation = system.instrumentation
      val context = instrumentation.systemMessageReceived(self, message, message.cnmContext)
      try systemInvoke(message) finally instrumentation.systemMessageCompleted(self, message, context)
    } else systemInvoke(message)
}
