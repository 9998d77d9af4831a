package akka.remote.transport

import akka.actor.{ ActorRef, Address, ExtendedActorSystem }
import akka.remote.WireFormats._
import akka.remote._
import akka.remote.instrument.RemoteContext
import akka.remote.transport.AkkaPduCodec._
import akka.util.{ ByteString, OptionVal }
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Instrumented wrapper around the encoding and decoding of Akka protocol data units.
 */
private[remote] trait InstrumentedAkkaPduCodec extends AkkaPduCodec {
  /**
   * Specialized encoding for the wrapper used during interaction
   * with the transport.
   *
   * @param localAddress Address of the origin system.
   * @param recipient The receiver of this message.
   * @param serializedMessage The serialized form of the message to send.
   * @param senderOption The ActorRef of the sender of this message.
   * @param seqOption The sequence number of this message.
   * @param ackOption The latest ackOption to piggyback with this message.
   *
   * @return an ByteString representing the encoded message. These bytes can be sent over a real
   *         transport.
   */
  def aroundConstructMessage(
    localAddress: Address,
    recipient:         ActorRef,
    serializedMessage: SerializedMessage,
    senderOption:      OptionVal[ActorRef],
    seqOption:         Option[SeqNo]     = None,
    ackOption:         Option[Ack]       = None): ByteString

  /**
   * Decodes the wrapper to be used during interaction with the transport.
   *
   * @param raw The encoded PDU.
   * @param provider The remote actor ref provider.
   * @param localAddress The local address.
   * @return A tuple of the optional Ack and the optional decoded message.
   */
  def aroundDecodeMessage(
    raw: ByteString,
    provider: RemoteActorRefProvider,
    localAddress: Address): (Option[Ack], Option[Message])
}

private[remote] abstract class InstrumentedAkkaPduProtobufCodec extends InstrumentedAkkaPduCodec {
  import akka.remote.EndpointManager.Send

  override def aroundConstructMessage(
    localAddress:      Address,
    recipient:         ActorRef,
    serializedMessage: SerializedMessage,
    senderOption:      OptionVal[ActorRef],
    seqOption:         Option[SeqNo]     = None,
    ackOption:         Option[Ack]       = None): ByteString = {

    // Both values are read and removed before encoding, so even if constructMessage throws, a
    // later encode on this thread never picks them up.
    val system = RemoteContext.localSystem.get
    val send = RemoteContext.localSend.get
    RemoteContext.localSystem.remove()
    RemoteContext.localSend.remove()

    // Null when the system or send is missing, or the instrumentation is not remote; then no sent
    // event is reported.
    val remoteInstrumentation =
      if (system != null && send != null) system.instrumentation match {
        case r: RemoteInstrumentation ⇒ r
        case _                        ⇒ null
      }
      else null

    val bytes = constructMessage(localAddress, recipient, serializedMessage, senderOption, seqOption, ackOption)
    val result =
      // The context is attached to the encoded bytes, mirroring extract on the receiving side.
      RemoteContext.attach(bytes, serializedMessage, remoteInstrumentation, send)

    if (remoteInstrumentation != null) {
      val endTime = System.nanoTime
      val startTime = Send.getStartTime(send)
      // A start time of 0 means none was recorded, so 0 is reported; for example, start 1000 and
      // end 1500 give 500 ns.
      val time = if (startTime != 0) endTime - startTime else startTime
      // The reported size is that of the result, including anything attach added.
      remoteInstrumentation.remoteMessageSent(send.message, Send.getContext(send), result.size, time)
    }

    result
  }

  override def aroundDecodeMessage(
    raw:          ByteString,
    provider:     RemoteActorRefProvider,
    localAddress: Address): (Option[Ack], Option[Message]) = {

    val bytes = RemoteContext.extract(raw)

    decodeMessage(bytes, provider, localAddress)
  }

}
