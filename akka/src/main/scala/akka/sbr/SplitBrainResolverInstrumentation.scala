package akka.sbr

import akka.actor.Actor
import com.calvotor.akka.sbr.SplitBrainResolver.Strategy

import scala.concurrent.duration.FiniteDuration

/**
 * setActorSystem is inlined into the split brain resolver's constructor: its strategy learns the
 * system it decides for.
 */
abstract class SplitBrainResolverInstrumentation extends Actor {
  def setActorSystem(stableAfter: FiniteDuration, strategy: Strategy): Unit = strategy._actorSystem = context.system
}
