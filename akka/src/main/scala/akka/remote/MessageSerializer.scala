package akka.remote

import akka.actor.ExtendedActorSystem
import akka.remote.WireFormats.SerializedMessage
import akka.remote.instrument.RemoteContext

/**
 * Same-name copy of the object MessageSerializer, read as bytes only: its wrapper reports an
 * inbound message once it is deserialized, and its dispatch before the local tell.
 */
private[akka] object MessageSerializer {

  def deserialize(system: ExtendedActorSystem, messageProtocol: SerializedMessage): AnyRef = null

  def aroundDeserialize(system: ExtendedActorSystem, messageProtocol: SerializedMessage): AnyRef = {
    val remote = RemoteContext.inboundInstrumentation.get
    if (remote eq null) deserialize(system, messageProtocol)
    else {
      val start = if (remote.remoteSerializationTimingEnabled) System.nanoTime else 0L
      val payload = deserialize(system, messageProtocol)
      val time = if (start != 0L) System.nanoTime - start else 0L
      val recipient = RemoteContext.inboundRecipient.get
      val sender = RemoteContext.inboundSender.get
      val context = RemoteContext.inboundContext.get
      remote.remoteMessageReceived(recipient, payload, sender, context, RemoteContext.inboundSize.get.intValue, time)
      RemoteContext.dispatchContext.set(remote.remoteMessageDispatch(recipient, payload, sender, context))
      RemoteContext.inboundPayload.set(payload)
      payload
    }
  }
}
