package akka.actor

import akka.dispatch.Envelope

import scala.collection.immutable

/**
 * Same-name copy of the trait StashSupport, read as bytes only: its methods report stashing and
 * unstashing from inside the real trait.
 */
trait StashSupport {
  def context: ActorContext
  def self: ActorRef

  private var theStash = Vector.empty[Envelope]

  /**
   * Inlined at the end of stash, when the current message is the last one stashed.
   */
  def callActorStashed(): Unit = {
    val system = context.asInstanceOf[ActorCell].system
    if (system.hasInstrumentation) {
      val last = theStash.last
      system.instrumentation.actorStashed(self, last.message, last.sender, last.cnmContext)
    }
  }

  /**
   * Replaces the body of prepend: the envelopes go in front of the stash, in their order, and each
   * is reported as stashed.
   */
  def instrumentedPrepend(others: immutable.Seq[Envelope]): Unit = {
    val system = context.asInstanceOf[ActorCell].system
    var stash = theStash
    val envelopes = others.reverseIterator
    while (envelopes.hasNext) {
      val envelope = envelopes.next()
      stash = envelope +: stash
      if (system.hasInstrumentation) system.instrumentation.actorStashed(self, envelope.message, envelope.sender, envelope.cnmContext)
    }
    theStash = stash
  }

  /**
   * Inlined into enqueueFirst, once the envelope is back in the mailbox.
   */
  def callActorUnstashed(envelope: Envelope): Unit = {
    val system = context.asInstanceOf[ActorCell].system
    if (system.hasInstrumentation) system.instrumentation.actorUnstashed(self, envelope.message, envelope.cnmContext)
  }

  /**
   * Inlined after the stash is emptied.
   */
  def callActorStashCleared(): Unit = {
    val system = context.asInstanceOf[ActorCell].system
    if (system.hasInstrumentation) system.instrumentation.actorStashCleared(self)
  }
}
