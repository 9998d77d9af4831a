package akka.actor

import akka.event.Logging

/**
 * Subscribed to the event stream of an instrumented system: hands unhandled messages, dead letters,
 * warnings and errors to the system's instrumentation.
 */
class InstrumentationEventStreamListener(system: ActorSystemImpl) extends MinimalActorRef {

  override val path: ActorPath = RootActorPath(system.provider.getDefaultAddress) / "system" / "cinnamonEventStreamListener"

  override def provider: ActorRefProvider = system.provider

  override def !(message: Any)(implicit sender: ActorRef = Actor.noSender): Unit = message match {
    case UnhandledMessage(msg, from, recipient) => system.instrumentation.eventUnhandled(recipient, msg, from)
    case DeadLetter(msg, from, recipient)       => system.instrumentation.eventDeadLetter(recipient, msg, from)
    case warning: Logging.Warning               => system.instrumentation.eventLogWarning(warning)
    case error: Logging.Error                   => system.instrumentation.eventLogError(error)
    case _                                      =>
  }
}
