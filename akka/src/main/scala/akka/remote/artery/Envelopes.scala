package akka.remote.artery

import akka.actor.{ ActorRef, InternalActorRef }
import akka.remote.RemoteActorRef
import akka.util.OptionVal

// Same-name copies of Artery's envelope and header traits and of their one implementation each,
// read as bytes only: every envelope and header carries the instrumentation's context, and pooled
// envelopes drop it when they are cleared.

trait OutboundEnvelope {
  def recipient: OptionVal[RemoteActorRef]
  def message: AnyRef
  def sender: OptionVal[ActorRef]
  def context: AnyRef
  def setContext(context: AnyRef): Unit
}

trait InboundEnvelope {
  def recipient: OptionVal[InternalActorRef]
  def message: AnyRef
  def sender: OptionVal[ActorRef]
  def context: AnyRef
  def setContext(context: AnyRef): Unit
}

trait HeaderBuilder {
  def context: AnyRef
  def setContext(context: AnyRef): Unit
}

abstract class ReusableOutboundEnvelope extends OutboundEnvelope {
  var _context: AnyRef = _
  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
  def clearContext(): Unit = _context = null

  def copy(): OutboundEnvelope

  /** A copy, kept for resending system messages, keeps the context. */
  def aroundCopy(): OutboundEnvelope = {
    val envelope = copy()
    envelope.setContext(_context)
    envelope
  }
}

abstract class ReusableInboundEnvelope extends InboundEnvelope {
  var _context: AnyRef = _
  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
  def clearContext(): Unit = _context = null
}

abstract class HeaderBuilderImpl extends HeaderBuilder {
  var _context: AnyRef = _
  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
}
