/*
 * Registers mailbox and message queue transformations. Three Mailbox execution methods are
 * wrapped, and systemEnqueue in the DefaultSystemMessageQueue trait implementation is replaced
 * while the original is kept. For four bounded queue kinds, getMessageQueueTransformer inserts a
 * call to the InstrumentedMessageQueue trait's actorMessageDropped before the call to provider()
 * on InternalActorRef inside each named enqueue method. Traits are transformed under their
 * implementation names and classes under their class names, both resolved for the running Scala
 * version.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Simple instrumentation of mailboxes.
 */
public class MailboxInstrumenter {

    private static final String MAILBOX = "akka/dispatch/Mailbox";
    private static final String INSTRUMENTED_MAILBOX = "akka/dispatch/InstrumentedMailbox";

    private static final String METHOD_SET_AS_SCHEDULED = "setAsScheduled()Z";
    private static final String METHOD_SET_AS_IDLE = "setAsIdle()Z";
    private static final String METHOD_RUN = "run()V";

    /**
     * This constant and the next three are the pieces from which the systemEnqueue method key is
     * assembled through the trait, rather than one fixed descriptor string.
     */
    private static final String DEFAULT_SYSTEM_MESSAGE_QUEUE = "akka/dispatch/DefaultSystemMessageQueue";
    private static final String METHOD_NAME_SYSTEM_ENQUEUE = "systemEnqueue";
    private static final String METHOD_ARGS_SYSTEM_ENQUEUE = "Lakka/actor/ActorRef;Lakka/dispatch/sysmsg/SystemMessage;";
    private static final String VOID_RESULT = "V";

    private static final String BOUNDED_QUEUE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedQueueBasedMessageQueue";
    private static final String BOUNDED_DEQUE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedDequeBasedMessageQueue";
    private static final String BOUNDED_NODE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedNodeMessageQueue";
    /**
     * The control-aware queue's enqueue variant takes the underlying Queue as an extra first
     * parameter, hence the separate argument string below.
     */
    private static final String BOUNDED_CONTROL_AWARE_MESSAGE_QUEUE = "akka/dispatch/BoundedControlAwareMailbox$MessageQueue";
    private static final String INSTRUMENTED_MESSAGE_QUEUE = "akka/dispatch/InstrumentedMessageQueue";
    private static final String METHOD_ARGS_ENQUEUE = "Lakka/actor/ActorRef;Lakka/dispatch/Envelope;";
    private static final String METHOD_ARGS_ENQUEUE_WITH_TIMEOUT = "Ljava/util/Queue;Lakka/actor/ActorRef;Lakka/dispatch/Envelope;";
    private static final String INTERNAL_ACTOR_REF = "akka/actor/InternalActorRef";
    /**
     * The call before which the dropped-message hook is inserted in each enqueue method.
     */
    private static final String METHOD_DESCRIPTOR_PROVIDER = "provider()Lakka/actor/ActorRefProvider;";

    /**
     * Receives the builder and instrumentation data and returns the builder with all mailbox and
     * queue transformations registered in order.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, instrData) -> {
        // The trait is created from both the system message queue name and the mailbox name, and
        // the resulting implementation name is the class transformed for systemEnqueue.
        final Trait trait = new Trait(instrData.getScalaVersion(), DEFAULT_SYSTEM_MESSAGE_QUEUE, MAILBOX);
        // Method key for systemEnqueue(ActorRef, SystemMessage) returning void, as resolved by the
        // trait for this Scala version.
        final String systemEnqueueMethod = trait.getMethod(METHOD_NAME_SYSTEM_ENQUEUE, METHOD_ARGS_SYSTEM_ENQUEUE, VOID_RESULT);

        // The two queue traits are transformed through their implementation names, while the node
        // queue and control-aware queue are plain classes transformed by class name.
        final Trait boundedQueueBasedTrait = new Trait(instrData.getScalaVersion(), BOUNDED_QUEUE_BASED_MESSAGE_QUEUE);
        final Trait boundedDequeBasedTrait = new Trait(instrData.getScalaVersion(), BOUNDED_DEQUE_BASED_MESSAGE_QUEUE);
        final cinnamon.agent.core.scala.Class boundedNodeQueue = new cinnamon.agent.core.scala.Class(instrData.getScalaVersion(), BOUNDED_NODE_BASED_MESSAGE_QUEUE);
        final cinnamon.agent.core.scala.Class controlAwareQueue = new cinnamon.agent.core.scala.Class(instrData.getScalaVersion(), BOUNDED_CONTROL_AWARE_MESSAGE_QUEUE);

        return builder.transform(MAILBOX,
                // add instrumentation for the different mailbox execution points
                Helpers.wrapMethods(instrData, INSTRUMENTED_MAILBOX,
                        METHOD_SET_AS_SCHEDULED, METHOD_SET_AS_IDLE, METHOD_RUN))
                .transform(trait.getImplementationName(),
                        // add instrumentation for the system-enqueue
                        Helpers.replaceMethodAndKeepOriginal(instrData,
                                systemEnqueueMethod))
                .transform(boundedQueueBasedTrait.getImplementationName(),
                        getMessageQueueTransformer(instrData,
                                boundedQueueBasedTrait,
                                METHOD_ARGS_ENQUEUE,
                                "enqueue"))
                .transform(boundedDequeBasedTrait.getImplementationName(),
                        getMessageQueueTransformer(instrData,
                                boundedDequeBasedTrait,
                                METHOD_ARGS_ENQUEUE,
                                "enqueue", "enqueueFirst"))
                .transform(boundedNodeQueue.getClassName(),
                        getMessageQueueTransformer(instrData,
                                boundedNodeQueue,
                                METHOD_ARGS_ENQUEUE,
                                "enqueue"))
                .transform(controlAwareQueue.getClassName(),
                        getMessageQueueTransformer(instrData,
                                controlAwareQueue,
                                METHOD_ARGS_ENQUEUE_WITH_TIMEOUT,
                                "enqueueWithTimeout"));
    };

    /**
     * Builds one code-inserting transformer per method name, all with the same argument types, and
     * joins them with andThen in the given order. For the deque case, "enqueue" and "enqueueFirst"
     * yield two insertions, the second run after the first. With no method names the loop never
     * runs and null is returned.
     */
    public static AgentBuilder.Transformer getMessageQueueTransformer(
            final AkkaInstrumenterData instrData,
            final cinnamon.agent.core.scala.Class queueClass,
            final String argTypes,
            final String... methodNames) {

        // The inserted code comes from the InstrumentedMessageQueue trait implementation, and its
        // actorMessageDropped key uses the same argTypes as the enqueue method, so the
        // control-aware variant includes the Queue parameter.
        final Trait trait = new Trait(instrData.getScalaVersion(), INSTRUMENTED_MESSAGE_QUEUE);

        // Stays null until the first method name is processed, so the first transformer starts the
        // chain instead of being appended to nothing.
        AgentBuilder.Transformer transformer = null;

        for (int i = 0; i < methodNames.length; i++) {
          final String methodName = methodNames[i];
          final AgentBuilder.Transformer newTransformer = new CodeInsertingTransformer(instrData,
                  queueClass.getMethod(methodName, argTypes, VOID_RESULT),
                  new CodeInsertingTransformer.BeforeCallInsertionPoint(INTERNAL_ACTOR_REF, METHOD_DESCRIPTOR_PROVIDER),
                  trait.getImplementationName(),
                  trait.getMethod("actorMessageDropped", argTypes, VOID_RESULT));

          if (transformer == null) {
            transformer = newTransformer;
          } else {
            transformer = transformer.andThen(newTransformer);
          }
        }

        return transformer;
    }
}
