package akka.remote.artery

import akka.actor.ActorRef
import akka.dispatch.sysmsg.SystemMessage
import akka.remote.RemoteActorRef
import akka.util.OptionVal
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Same-name copy of Association, read as bytes only: each message sent to a remote actor is
 * reported as told, and its envelope carries the context.
 */
abstract class Association {
  def transport: ArteryTransport

  private def createOutboundEnvelope$1(message: Any, sender: OptionVal[ActorRef], recipient: RemoteActorRef): OutboundEnvelope = null

  def aroundCreateOutboundEnvelope$1(message: Any, sender: OptionVal[ActorRef], recipient: RemoteActorRef): OutboundEnvelope = {
    val envelope = createOutboundEnvelope$1(message, sender, recipient)
    val system = transport.system
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      val remote = system.instrumentation.asInstanceOf[RemoteInstrumentation]
      envelope.setContext(
        if (message.isInstanceOf[SystemMessage]) remote.remoteSystemMessageSent(recipient, message.asInstanceOf[SystemMessage])
        else remote.remoteActorTold(recipient, message, sender.orNull))
    }
    envelope
  }
}
