/*
 * Declares an empty decision trait and an abstract strategy base class with an assignable
 * actor-system field.
 */
package com.calvotor.akka.sbr

import akka.actor.NoSerializationVerificationNeeded

object SplitBrainResolver {

  trait Decision

  abstract class Strategy extends NoSerializationVerificationNeeded {
    /**
     * Starts as null, so any reads before it is assigned get null.
     */
    var _actorSystem: akka.actor.ActorSystem = null
  }

}
