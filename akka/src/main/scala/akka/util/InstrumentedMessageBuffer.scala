/*
 * Reports a message buffer's iteration, and the appending, applying and completion of each
 * element. The instrumentation is that of the actor now running on the thread, so a buffer used
 * outside an actor reports nothing. Each node keeps the context returned when it was appended and
 * hands it to the applied report. The applied report's own context goes to the completed report.
 */
package akka.util

import akka.actor.{ ActorRef, ExtendedActorSystem }
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Its wrapper and its nested Node's members are copied into MessageBuffer and MessageBuffer.Node.
 * A buffer belongs to no system, so the instrumentation is that of the current actor.
 */
final class InstrumentedMessageBuffer {

  def foreach(f: (Any, ActorRef) => Unit): Unit = ()

  def aroundForeach(f: (Any, ActorRef) => Unit): Unit = {
    val actor = ActorInstrumentation.getCurrentActorContext()
    // No current actor means no system, and then no reporting.
    val system = if (actor ne null) actor.system.asInstanceOf[ExtendedActorSystem] else null
    if ((system ne null) && system.hasInstrumentation) {
      val instrumentation = system.instrumentation
      val context = instrumentation.bufferForeachStarted()
      // The completed report is in a finally, so it pairs with the started report even if f
      // throws.
      try foreach(f) finally instrumentation.bufferForeachCompleted(context)
    } else foreach(f)
  }
}

object InstrumentedMessageBuffer {
  final class Node(var next: Node, val message: Any, val ref: ActorRef) {
    /**
     * Set only by cnmAppended; it stays null if no instrumentation was found at append time, and
     * that null is then what bufferElementApplied receives.
     */
    private[this] var cnmContext: AnyRef = _

    def apply(f: (Any, ActorRef) => Unit): Unit = ()

    /**
     * Returns null when no actor runs on this thread or its system has no instrumentation. The
     * lookup is made on each call, so a node appended under one actor and applied under another
     * reports to each one's instrumentation.
     */
    def cnmInstrumentation(): ActorInstrumentation = {
      val actor = ActorInstrumentation.getCurrentActorContext()
      val system = if (actor ne null) actor.system.asInstanceOf[ExtendedActorSystem] else null
      if ((system ne null) && system.hasInstrumentation) system.instrumentation else null
    }

    /**
     * Chained after the node is created in append.
     */
    def cnmAppended(): Node = {
      val instrumentation = cnmInstrumentation()
      // Returns this so the call can be chained onto the node's construction.
      if (instrumentation ne null) cnmContext = instrumentation.bufferElementAppended(message, ref)
      this
    }

    def aroundApply(f: (Any, ActorRef) => Unit): Unit = {
      val instrumentation = cnmInstrumentation()
      if (instrumentation ne null) {
        val context = instrumentation.bufferElementApplied(message, ref, cnmContext)
        // Completion is reported in a finally with the applied context, even if f throws.
        try apply(f) finally instrumentation.bufferElementCompleted(message, ref, context)
      } else apply(f)
    }
  }
}
