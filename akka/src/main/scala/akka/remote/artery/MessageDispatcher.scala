package akka.remote.artery

import akka.actor.ExtendedActorSystem
import akka.remote.RemoteActorRefProvider
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Same-name copy of Artery's MessageDispatcher, read as bytes only: each inbound message is
 * reported dispatched and completed around its local delivery.
 */
class MessageDispatcher(system: ExtendedActorSystem, provider: RemoteActorRefProvider) {

  def dispatch(envelope: InboundEnvelope): Unit = ()

  def aroundDispatch(envelope: InboundEnvelope): Unit =
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      val remote = system.instrumentation.asInstanceOf[RemoteInstrumentation]
      val context = remote.remoteMessageDispatch(envelope.recipient.orNull, envelope.message, envelope.sender.orNull, envelope.context)
      try dispatch(envelope)
      finally remote.remoteMessageCompleted(envelope.recipient.orNull, envelope.message, envelope.sender.orNull, context)
    } else dispatch(envelope)
}
