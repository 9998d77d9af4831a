/*
 * Reports a newly built local actor reference, with its dispatcher, to the system's
 * instrumentation when one is enabled.
 */
package akka.actor

import akka.dispatch.{ MailboxType, MessageDispatcher }

/**
 * callActorCreated is inlined into LocalActorRef's constructor, once its cell exists.
 */
abstract class InstrumentedLocalActorRef(
  _system: ActorSystemImpl,
  _props: Props,
  _dispatcher: MessageDispatcher,
  _mailboxType: MailboxType,
  _supervisor: InternalActorRef,
  _path: ActorPath)
  extends LocalActorRef(_system, _props, _dispatcher, _mailboxType, _supervisor, _path) {

  def callActorCreated(system: ActorSystemImpl, props: Props, dispatcher: MessageDispatcher): Unit =
    // The reference itself is what gets reported, not its cell.
    if (system.hasInstrumentation) system.instrumentation.actorCreated(this, dispatcher)
}
