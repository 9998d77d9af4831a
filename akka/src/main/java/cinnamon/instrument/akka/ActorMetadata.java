/*
 * Reads and writes a single metadata slot per actor, and reads the actor class, but only for refs
 * that are ActorRefWithCell. Any other ref gives Actor.class or null, or the call has no effect.
 * DEFAULT is one shared instance handed to instrumentation create methods. Its non-final methods
 * can be overridden, while canHaveMetadata and isRouter cannot.
 */
package cinnamon.instrument.akka;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorRefWithCell;
import akka.routing.RoutedActorRef;

public class ActorMetadata {
    public static final ActorMetadata DEFAULT = new ActorMetadata();

    private static ActorRefWithCell getActorRefWithCellOrNull(ActorRef actorRef) {
        if (actorRef instanceof ActorRefWithCell) {
            return (ActorRefWithCell) actorRef;
        } else {
            return null;
        }
    }

    /**
     * Reads the class from the props of the ref's underlying cell; a ref without a cell falls back
     * to the base Actor class.
     */
    public static Class<? extends Actor> getActorClass(ActorRef actorRef) {
        final ActorRefWithCell ref = getActorRefWithCellOrNull(actorRef);

        if (ref != null) {
            return ref.underlying().props().actorClass();
        } else {
            return Actor.class;
        }
    }

    public Class<? extends Actor> actorClass(ActorRef actorRef) {
        return getActorClass(actorRef);
    }

    /**
     * Overwrites any earlier value. A ref without a cell stores nothing, so extractFrom then
     * returns null for it.
     */
    public void attachTo(ActorRef actorRef, Object metadata) {
        final ActorRefWithCell ref = getActorRefWithCellOrNull(actorRef);

        if (ref != null)
            ref.metadata_$eq(metadata);
    }

    public Object extractFrom(ActorRef actorRef) {
        final ActorRefWithCell ref = getActorRefWithCellOrNull(actorRef);

        if (ref != null)
            return ref.metadata();
        else
            return null;
    }

    /**
     * Returns the old value and leaves null in the slot, so a second call returns null.
     */
    public Object removeFrom(ActorRef actorRef) {
        final ActorRefWithCell ref = getActorRefWithCellOrNull(actorRef);

        if (ref != null) {
            final Object metadata = ref.metadata();
            ref.metadata_$eq(null);
            return metadata;
        } else {
            return null;
        }
    }

    public final boolean canHaveMetadata(ActorRef actorRef) {
        return getActorRefWithCellOrNull(actorRef) != null;
    }

    public final boolean isRouter(ActorRef actorRef) {
        final ActorRefWithCell ref = getActorRefWithCellOrNull(actorRef);
        // A router must also be a cell ref, so any other ref counts as a non-router.
        return ref != null && ref instanceof RoutedActorRef;
    }
}
