/*
 * Reports an actor's stop and its failures to the actor system's instrumentation, from within the
 * actor cell's fault handling; after reporting a stop, it also clears the current actor context.
 */
package akka.actor.dungeon

import akka.actor.{ ActorCell, ActorRef }
import cinnamon.instrument.akka.ActorInstrumentation

import scala.collection.immutable

trait InstrumentedFaultHandling extends FaultHandling { this: ActorCell =>

  /**
   * The stop is reported before the current actor context is cleared.
   */
  private def callActorStopped(): Unit = {
    system.instrumentation.actorStopped(self)
    ActorInstrumentation.clearCurrentActorContext()
  }

  private def callEventActorFailure(childrenNotToSuspend: immutable.Iterable[ActorRef], t: Throwable): Unit = {
    system.instrumentation.eventActorFailure(self, t)
  }
}
