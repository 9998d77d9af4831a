/*
 * Registers five code insertions on the implementation class of the StashSupport trait, chained in
 * order. Stashing calls a stashed hook before returning, prepend is replaced by an instrumented
 * version, and enqueueFirst reports the unstashed envelope after the queue call. Both unstashAll
 * and clearStash report a cleared stash after they assign theStash.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instrumentation for message stashing.
 */
public class StashInstrumenter {

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, instrData) -> {
        // The trait is resolved for the running Scala version, so method keys and the
        // implementation name match what that version compiles.
        final Trait trait = new Trait(instrData.getScalaVersion(), "akka/actor/StashSupport");

        // Serves both as the class being transformed and as the class supplying the inserted hook
        // methods, so the hooks are taken from the trait implementation itself.
        final String traitName = trait.getImplementationName();

        // Each insertion targets a different method of the same class, so the chained order only
        // fixes the sequence in which the rewrites are applied.
        return builder.transform(traitName,
                // each time an actor stashes a message, call the event
                new CodeInsertingTransformer(instrData, trait.getMethod("stash"),
                        new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                        traitName, trait.getMethod("callActorStashed"))

                        // prepending messages uses the instrumented prepend
                        .andThen(new CodeInsertingTransformer(instrData, trait.getMethod("prepend", "Lscala/collection/immutable/Seq;", "V"),
                                new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                traitName, trait.getMethod("instrumentedPrepend", "Lscala/collection/immutable/Seq;", "V")))

                        // after a message is enqueued first on unstashing, report the unstashed envelope
                        .andThen(new CodeInsertingTransformer(instrData, trait.getMethod("enqueueFirst", "Lakka/dispatch/Envelope;", "V"),
                                new CodeInsertingTransformer.AfterCallInsertionPoint("akka/dispatch/DequeBasedMessageQueueSemantics", "enqueueFirst(Lakka/actor/ActorRef;Lakka/dispatch/Envelope;)V"),
                                traitName, trait.getMethod("callActorUnstashed", "Lakka/dispatch/Envelope;", "V")))

                        // after unstashAll resets the stash, report the stash as cleared
                        .andThen(new CodeInsertingTransformer(instrData, trait.getMethod("unstashAll", "Lscala/Function1;", "V"),
                                new CodeInsertingTransformer.AfterCallInsertionPoint(trait.getTraitName(), trait.getReachablePrivateAssignment("theStash", "Lscala/collection/immutable/Vector;")),
                                traitName, trait.getMethod("callActorStashCleared")))

                        // if the stash is manually cleared, use similar instrumentation
                        .andThen(new CodeInsertingTransformer(instrData, trait.getMethod("clearStash", "", "Lscala/collection/immutable/Vector;"),
                                new CodeInsertingTransformer.AfterCallInsertionPoint(trait.getTraitName(), trait.getReachablePrivateAssignment("theStash", "Lscala/collection/immutable/Vector;")),
                                traitName, trait.getMethod("callActorStashCleared"))));
    };
}
