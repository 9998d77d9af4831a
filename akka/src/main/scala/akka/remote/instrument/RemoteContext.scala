package akka.remote.instrument

import java.nio.{ BufferOverflowException, ByteBuffer }

import akka.actor.{ ActorRef, ExtendedActorSystem }
import akka.remote.EndpointManager.Send
import akka.remote.WireFormats.SerializedMessage
import akka.util.ByteString
import cinnamon.instrument.akka.RemoteInstrumentation
import cinnamon.instrument.akka.remote.InstrumentedMessageProtobuf

/**
 * Carries the instrumentation's context across classic remoting: appended to the encoded PDU on
 * the sender, read back on the receiver, and kept per thread between the steps of each side.
 */
object RemoteContext {
  val localSystem = new ThreadLocal[ExtendedActorSystem]
  val localSend = new ThreadLocal[Send]

  /** What the receiving side knows of the message being dispatched on this thread. */
  val inboundContext = new ThreadLocal[AnyRef]
  val inboundSize = new ThreadLocal[Integer]
  val inboundInstrumentation = new ThreadLocal[RemoteInstrumentation]
  val inboundRecipient = new ThreadLocal[ActorRef]
  val inboundSender = new ThreadLocal[ActorRef]
  val inboundPayload = new ThreadLocal[AnyRef]
  val dispatchContext = new ThreadLocal[AnyRef]

  /**
   * The bytes with the context of the send appended, as a field that peers without the agent skip.
   */
  def attach(bytes: ByteString, serializedMessage: SerializedMessage, remote: RemoteInstrumentation, send: Send): ByteString = {
    val context = if ((remote ne null) && (send ne null)) Send.getContext(send) else null
    if (context eq null) bytes
    else {
      var size = 4096
      var buffer: ByteBuffer = null
      while (buffer eq null) {
        try {
          buffer = ByteBuffer.allocate(size)
          remote.remoteSerializeContext(context, buffer)
        } catch {
          case _: BufferOverflowException => buffer = null; size *= 4
        }
      }
      if (buffer.position == 0) bytes
      else bytes ++ InstrumentedMessageProtobuf.encode(java.util.Arrays.copyOf(buffer.array, buffer.position))
    }
  }

  /**
   * Reads the context of an inbound PDU for the dispatch that follows; the PDU itself is left as
   * it is.
   */
  def extract(raw: ByteString): ByteString = {
    val system = localSystem.get
    if ((system ne null) && system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation]) {
      val context = InstrumentedMessageProtobuf.decode(raw)
      if (context ne null)
        inboundContext.set(system.instrumentation.asInstanceOf[RemoteInstrumentation]
          .remoteDeserializeContext(ByteBuffer.wrap(context), context.length))
      inboundSize.set(raw.size)
    }
    raw
  }

  def clearInbound(): Unit = {
    inboundContext.remove()
    inboundSize.remove()
  }

  def startDispatch(remote: RemoteInstrumentation, recipient: ActorRef, sender: ActorRef): Unit = {
    inboundInstrumentation.set(remote)
    inboundRecipient.set(recipient)
    inboundSender.set(sender)
    if (inboundSize.get eq null) inboundSize.set(0)
  }

  /** The dispatch context, with the inbound state cleared. */
  def endDispatch(): AnyRef = {
    val context = dispatchContext.get
    Seq(inboundContext, inboundSize, inboundInstrumentation, inboundRecipient, inboundSender, inboundPayload, dispatchContext)
      .foreach(_.remove())
    context
  }
}
