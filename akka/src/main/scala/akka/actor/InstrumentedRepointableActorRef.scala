package akka.actor

import akka.dispatch.{ MailboxType, MessageDispatcher }

/**
 * callActorCreated is inlined into initialize, once the unstarted cell is in place.
 */
abstract class InstrumentedRepointableActorRef(
  _system: ActorSystemImpl,
  _props: Props,
  _dispatcher: MessageDispatcher,
  _mailboxType: MailboxType,
  _supervisor: InternalActorRef,
  _path: ActorPath)
  extends RepointableActorRef(_system, _props, _dispatcher, _mailboxType, _supervisor, _path) {

  def callActorCreated(): Unit =
    if (system.hasInstrumentation) system.instrumentation.actorCreated(this, dispatcher)
}
