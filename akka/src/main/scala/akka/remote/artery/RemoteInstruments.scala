package akka.remote.artery

import java.nio.ByteBuffer

import akka.actor.ExtendedActorSystem
import akka.event.LoggingAdapter
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Same-name copy of RemoteInstruments and its companion, read as bytes only: the agent's own
 * remote instrument joins Artery's, and the wrappers write, read and report the instrumentation's
 * context for it; every other instrument runs as before.
 */
final class RemoteInstruments(system: ExtendedActorSystem, log: LoggingAdapter) {

  private def serializeInstrument(instrument: RemoteInstrument, envelope: OutboundEnvelope, buffer: ByteBuffer): Unit = ()
  private def deserializeInstrument(instrument: RemoteInstrument, envelope: InboundEnvelope, buffer: ByteBuffer): Unit = ()
  private def messageSentInstrument(instrument: RemoteInstrument, envelope: OutboundEnvelope, size: Int, time: Long): Unit = ()
  private def messageReceivedInstrument(instrument: RemoteInstrument, envelope: InboundEnvelope, size: Int, time: Long): Unit = ()

  /** Frames the context as Artery frames an instrument's metadata: key and length, then the bytes. */
  def aroundSerializeInstrument(instrument: RemoteInstrument, envelope: OutboundEnvelope, buffer: ByteBuffer): Unit =
    if (instrument.isInstanceOf[CinnamonArteryRemoteInstrument]) {
      val start = buffer.position
      buffer.putInt(0)
      val data = buffer.position
      if (envelope.context ne null)
        instrument.asInstanceOf[CinnamonArteryRemoteInstrument].instrumentation.remoteSerializeContext(envelope.context, buffer)
      val end = buffer.position
      if (end == data) buffer.position(start)
      else buffer.putInt(start, RemoteInstruments.combineKeyLength(instrument.identifier, end - data))
    } else serializeInstrument(instrument, envelope, buffer)

  /** The key and length were read just before; Artery moves past the metadata afterwards. */
  def aroundDeserializeInstrument(instrument: RemoteInstrument, envelope: InboundEnvelope, buffer: ByteBuffer): Unit =
    if (instrument.isInstanceOf[CinnamonArteryRemoteInstrument]) {
      val length = RemoteInstruments.getLength(buffer.getInt(buffer.position - 4))
      envelope.setContext(instrument.asInstanceOf[CinnamonArteryRemoteInstrument].instrumentation.remoteDeserializeContext(buffer, length))
    } else deserializeInstrument(instrument, envelope, buffer)

  def aroundMessageSentInstrument(instrument: RemoteInstrument, envelope: OutboundEnvelope, size: Int, time: Long): Unit =
    if (instrument.isInstanceOf[CinnamonArteryRemoteInstrument])
      instrument.asInstanceOf[CinnamonArteryRemoteInstrument].instrumentation.remoteMessageSent(envelope.message, envelope.context, size, time)
    else messageSentInstrument(instrument, envelope, size, time)

  def aroundMessageReceivedInstrument(instrument: RemoteInstrument, envelope: InboundEnvelope, size: Int, time: Long): Unit =
    if (instrument.isInstanceOf[CinnamonArteryRemoteInstrument])
      instrument.asInstanceOf[CinnamonArteryRemoteInstrument].instrumentation.remoteMessageReceived(
        envelope.recipient.orNull, envelope.message, envelope.sender.orNull, envelope.context, size, time)
    else messageReceivedInstrument(instrument, envelope, size, time)
}

object RemoteInstruments {
  def combineKeyLength(key: Byte, length: Int): Int = 0
  def getLength(keyAndLength: Int): Int = 0

  def create(system: ExtendedActorSystem, log: LoggingAdapter): Vector[RemoteInstrument] = Vector.empty

  /** With a remote instrumentation, the agent's instrument is one of the system's instruments. */
  def aroundCreate(system: ExtendedActorSystem, log: LoggingAdapter): Vector[RemoteInstrument] = {
    val instruments = create(system, log)
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      instruments :+ new CinnamonArteryRemoteInstrument(system.instrumentation.asInstanceOf[RemoteInstrumentation])
    else instruments
  }
}
