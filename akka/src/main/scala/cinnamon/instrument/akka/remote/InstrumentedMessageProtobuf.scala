package cinnamon.instrument.akka.remote

import akka.util.ByteString
import cinnamon.instrument.akka.remote.InstrumentationProtocol.InstrumentedMessage

/**
 * Encodes the context as an InstrumentedMessage, whose one field appends to a PDU as a field that
 * the PDU's own parser skips, and finds it again in a PDU.
 */
object InstrumentedMessageProtobuf {

  def encode(context: Array[Byte]): ByteString =
    ByteString(InstrumentedMessage.newBuilder().setContext(akka.protobuf.ByteString.copyFrom(context)).build().toByteArray)

  /** The context bytes, or null when the PDU carries none. */
  def decode(raw: ByteString): Array[Byte] = {
    val message = InstrumentedMessage.parseFrom(raw.toArray)
    if (message.hasContext) message.getContext.toByteArray else null
  }
}
