/*
 * Brackets a router's hand-off of each incoming message to its routees with received and completed
 * reports, whenever the system has any instrumentation. The context returned by
 * routerActorReceived is passed to routerActorCompleted.
 */
package akka.routing

import akka.actor.{ ActorSystemImpl, InternalActorRef, Props }
import akka.dispatch.{ Envelope, MessageDispatcher }

/**
 * Its wrapper reports each message that a router receives and hands on to its routees.
 */
abstract class InstrumentedRoutedActorCell(
  _system: ActorSystemImpl,
  _ref: InternalActorRef,
  _routerProps: Props,
  _routerDispatcher: MessageDispatcher,
  _routeeProps: Props,
  _supervisor: InternalActorRef)
  extends RoutedActorCell(_system, _ref, _routerProps, _routerDispatcher, _routeeProps, _supervisor) {

  def aroundSendMessage(envelope: Envelope): Unit =
    if (system.hasInstrumentation) {
      val instrumentation = system.instrumentation
      val context = instrumentation.routerActorReceived(self, dispatcher)
      // The completed report sits in a finally, so each received report is paired with one even
      // when sendMessage throws.
      try sendMessage(envelope) finally instrumentation.routerActorCompleted(self, context, dispatcher)
    } else sendMessage(envelope)
}
