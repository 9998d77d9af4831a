/*
 * Gives remote messages sent to user actors a string context, writes that string as UTF-8 bytes
 * into the outgoing message, and reads it back on the receiving side, printing each step with the
 * system name. On the sending side the order is remoteActorTold, then remoteSerializeContext, then
 * remoteMessageSent. On the receiving side it is remoteDeserializeContext, then
 * remoteMessageReceived, remoteMessageDispatch and remoteMessageCompleted. Messages to other
 * actors get a null context and are skipped by the later hooks.
 */
package cinnamon.agent.remote

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.{ ActorRef, Address }
import cinnamon.instrument.akka.{ ActorInstrumentation, EmptyRemoteInstrumentation }

/** Prints the remote callbacks of one system; its contexts are strings, sent as UTF-8. */
class RecordingRemoteInstrumentation(system: String) extends EmptyRemoteInstrumentation {
  /**
   * True only for a non-null actor whose path starts with "user", so actors under /system are
   * excluded.
   */
  private def user(actor: ActorRef): Boolean = (actor ne null) && actor.path.elements.headOption.contains("user")
  private def event(name: String, detail: Any): Unit = println(s"event $system $name $detail")

  override def remoteIdentifier: Int = 42
  override def remoteSerializationTimingEnabled: Boolean = true
  override def remoteActorTold(actor: ActorRef, message: Any, sender: ActorRef): AnyRef =
    // A system named A telling "ping" gets the context "A-told-ping".
    if (user(actor)) { event("remoteActorTold", message); s"$system-told-$message" } else null
  override def remoteSerializeContext(context: AnyRef, buffer: ByteBuffer): Unit = {
    event("remoteSerializeContext", context)
    // No length prefix is written; the receiving side gets the byte count as size.
    buffer.put(context.toString.getBytes(UTF_8))
  }
  override def remoteMessageSent(message: Any, context: AnyRef, size: Int, time: Long): Unit =
    if (context ne null) event("remoteMessageSent", s"$message $context size=$size")
  override def remoteDeserializeContext(buffer: ByteBuffer, size: Int): AnyRef = {
    // Reads exactly size bytes, for example 11 for "A-told-ping".
    val bytes = new Array[Byte](size)
    buffer.get(bytes)
    val context = new String(bytes, UTF_8)
    event("remoteDeserializeContext", context)
    context
  }
  override def remoteMessageReceived(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef, size: Int, time: Long): Unit =
    if (context ne null) event("remoteMessageReceived", s"$message $context")
  override def remoteMessageDispatch(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef =
    // Returns a new context, for example "dispatched-A-told-ping".
    if (context ne null) { event("remoteMessageDispatch", s"$message $context"); s"dispatched-$context" } else null
  override def remoteMessageCompleted(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit =
    if (context ne null) event("remoteMessageCompleted", s"$message $context")
  override def remoteNodeQuarantined(local: Address, remote: Address, uid: Long, reason: String): Unit =
    event("remoteNodeQuarantined", s"${local.system} ${remote.system} $reason")
  override def remotePhiAccrualValue(local: Address, remote: Address, phi: Double, mean: Double): Unit =
    // Only the remote system name is printed; phi and mean are dropped.
    event("remotePhiAccrualValue", s"${remote.system}")
}

object RecordingRemoteInstrumentation {
  def create(system: String): ActorInstrumentation = new RecordingRemoteInstrumentation(system)
}
