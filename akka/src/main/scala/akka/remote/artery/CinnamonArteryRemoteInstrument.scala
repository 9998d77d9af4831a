package akka.remote.artery

import java.nio.ByteBuffer

import akka.actor.ActorRef
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * The agent's instrument among Artery's remote instruments. Its callbacks lack the envelope, which
 * holds the context, so the RemoteInstruments wrappers do its work.
 */
class CinnamonArteryRemoteInstrument(val instrumentation: RemoteInstrumentation) extends RemoteInstrument {
  /** From 8 up to 31; Akka keeps 1 to 7 for its own instruments. */
  override def identifier: Byte = 31
  override def serializationTimingEnabled: Boolean = instrumentation.remoteSerializationTimingEnabled
  override def remoteWriteMetadata(recipient: ActorRef, message: Object, sender: ActorRef, buffer: ByteBuffer): Unit = ()
  override def remoteMessageSent(recipient: ActorRef, message: Object, sender: ActorRef, size: Int, time: Long): Unit = ()
  override def remoteReadMetadata(recipient: ActorRef, message: Object, sender: ActorRef, buffer: ByteBuffer): Unit = ()
  override def remoteMessageReceived(recipient: ActorRef, message: Object, sender: ActorRef, size: Int, time: Long): Unit = ()
}
