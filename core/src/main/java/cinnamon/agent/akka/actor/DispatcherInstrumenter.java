/*
 * Registers bytecode transformations for the Akka dispatcher classes on the agent builder, each
 * keyed by a slash-separated internal class name and chained with andThen so they run in the order
 * written. The message dispatcher receives the instrumentation fields and accessors from
 * InstrumentedMessageDispatcher and an initialization call at the end of its constructor. Its
 * addInhabitants method is wrapped, and shutdown calls are redirected to aroundShutdown both in
 * the shutdown scheduling and in the scheduled action class, whose name depends on the Akka
 * version. The lazy executor delegate has executor$lzycompute and execute replaced with bodies
 * from InstrumentedDispatcher's delegate, after which calls in those bodies to instrumented
 * members are retargeted to the original classes.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

/**
 * Sets up instrumentation for akka dispatchers.
 */
public class DispatcherInstrumenter {

    /**
     * Internal class names use slashes, not dots; a trailing dollar sign names the Scala companion
     * object, which is transformed separately from its class.
     */
    private static final String DD_PREREQUISITES = "akka/dispatch/DefaultDispatcherPrerequisites";
    private static final String DD_PREREQUISITES_OBJECT = "akka/dispatch/DefaultDispatcherPrerequisites$";
    private static final String DISPATCHER = "akka/dispatch/Dispatcher";
    private static final String MESSAGE_DISPATCHER = "akka/dispatch/MessageDispatcher";
    /**
     * The inner delegate class is written with a dollar separator, so it is transformed as its own
     * class, apart from Dispatcher.
     */
    private static final String LAZY_EXECUTOR_SERVICE_DELEGATE = "akka/dispatch/Dispatcher$LazyExecutorServiceDelegate";
    private static final String CALLING_THREAD_DISPATCHER = "akka/testkit/CallingThreadDispatcher";
    private static final String INSTRUMENTED_MESSAGE_DISPATCHER = "akka/dispatch/InstrumentedMessageDispatcher";
    private static final String INSTRUMENTED_DISPATCHER = "akka/dispatch/InstrumentedDispatcher";
    private static final String INSTRUMENTED_LAZY_EXECUTOR_SERVICE_DELEGATE =
            "akka/dispatch/InstrumentedDispatcher$LazyExecutorServiceDelegate";

    /**
     * Only the parameter part of the Dispatcher constructor descriptor, without parentheses or
     * return type: configurator, id string, int, Duration, executor service factory provider,
     * FiniteDuration.
     */
    private static final String INIT_PARAMS_DISPATCHER =
            "Lakka/dispatch/MessageDispatcherConfigurator;" +
                    "Ljava/lang/String;" +
                    "I" +
                    "Lscala/concurrent/duration/Duration;" +
                    "Lakka/dispatch/ExecutorServiceFactoryProvider;" +
                    "Lscala/concurrent/duration/FiniteDuration;";

    private static final String METHOD_CNM_DISPATCHER_CREATED = "cnmDispatcherCreated()V";
    /**
     * Key for the method the Scala compiler generates to compute the lazy executor value; it is
     * replaced below and then used to scope call rewrites within the replaced body.
     */
    private static final String METHOD_EXECUTOR$LZYCOMPUTE = "executor$lzycompute()Ljava/util/concurrent/ExecutorService;";
    private static final String METHOD_EXECUTE = "execute(Ljava/lang/Runnable;)V";
    /**
     * Outer accessor of the instrumented delegate; calls to it are rewritten to the original
     * accessor on METHOD_OUTER, with the owner kept as the original delegate class.
     */
    private static final String METHOD_INSTRUMENTED_OUTER =
            "akka$dispatch$InstrumentedDispatcher$LazyExecutorServiceDelegate$$$outer()Lakka/dispatch/InstrumentedDispatcher;";
    private static final String METHOD_OUTER = "akka$dispatch$Dispatcher$LazyExecutorServiceDelegate$$$outer()Lakka/dispatch/Dispatcher;";
    /**
     * Accessor on InstrumentedDispatcher that is swapped for MessageDispatcher's _cnmSystem
     * accessor, which the item-adding step adds to the message dispatcher.
     */
    private static final String METHOD_INSTRUMENTED_GETCNMSYSTEM = "akka$dispatch$InstrumentedDispatcher$$_cnmGetSystemImpl()Lakka/actor/ActorSystemImpl;";
    private static final String METHOD_CNMSYSTEM = "_cnmSystem()Lakka/actor/ActorSystemImpl;";


    /**
     * Receives the builder and the Akka instrumentation data and returns the builder with every
     * dispatcher transformation registered.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, instrData) -> {
        // Built from the running Scala version because both the class name and the addInhabitants
        // method key are taken from this object rather than from constants.
        final cinnamon.agent.core.scala.Class messageDispatcher = new cinnamon.agent.core.scala.Class(instrData.getScalaVersion(), MESSAGE_DISPATCHER);

        // The message dispatcher chain must add the fields and accessors before any rewritten call
        // relies on _cnmSystem or _cnmInstrMetadata existing on that class.
        return builder.transform(DD_PREREQUISITES,
                // replace the prerequisites; their extension class, a subclass, is added with the
                // actor system, since a class cannot be defined while its superclass is being
                // transformed
                new ClassReplacingTransformer(instrData, DD_PREREQUISITES))
                .transform(DD_PREREQUISITES_OBJECT,
                        // replace the prerequisites companion object
                        new ClassReplacingTransformer(instrData, DD_PREREQUISITES_OBJECT))
                .transform(messageDispatcher.getClassName(),
                        // add the instrumentation fields and methods to the message dispatcher
                        new ItemAddingTransformer(instrData,
                                NameAndAccess.convert("_cnmInstrIdentity","_cnmInstrMetadata","_cnmSystem"),
                                NameAndAccess.convert(
                                        "_cnmInstrIdentity()Ljava/lang/Object;",
                                        "_cnmInstrIdentity_$eq(Ljava/lang/Object;)V",
                                        "_cnmInstrMetadata()Ljava/lang/Object;",
                                        "_cnmInstrMetadata_$eq(Ljava/lang/Object;)V",
                                        METHOD_CNMSYSTEM,
                                        "_cnmSystem_$eq(Lakka/actor/ActorSystemImpl;)V",
                                        "aroundShutdown()V"),
                                INSTRUMENTED_MESSAGE_DISPATCHER)
                        .andThen(new CodeInsertingTransformer(instrData, "<init>(Lakka/dispatch/MessageDispatcherConfigurator;)V",
                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                INSTRUMENTED_MESSAGE_DISPATCHER,
                                "initializeSystem()V"))
                        .andThen(new MethodWrappingTransformer(instrData, INSTRUMENTED_MESSAGE_DISPATCHER)
                        .wrap(messageDispatcher.getPublicToPrivateMethod("addInhabitants", "J", "J"), "aroundAddInhabitants(J)J"))
                        // within the shutdown scheduling, call aroundShutdown instead of shutdown
                        .andThen(new CallChangingTransformer("akka$dispatch$MessageDispatcher$$scheduleShutdownAction()V", "shutdown()V", "aroundShutdown()V")))
                .transform(DISPATCHER,
                        // on dispatcher initialization, notify the instrumented message dispatcher
                        Helpers.insertInitialization(instrData,
                                INSTRUMENTED_MESSAGE_DISPATCHER,
                                INIT_PARAMS_DISPATCHER,
                                METHOD_CNM_DISPATCHER_CREATED))
                .transform(getScheduledShutdownActionClassName(instrData),
                        // the scheduled shutdown action calls aroundShutdown instead of shutdown
                        new CallChangingTransformer("run()V", MESSAGE_DISPATCHER, "shutdown()V", "aroundShutdown()V"))
                .transform(CALLING_THREAD_DISPATCHER,
                        // call dispatcherStarted after construction
                        new CodeInsertingTransformer(instrData, "<init>(Lakka/dispatch/MessageDispatcherConfigurator;)V",
                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                INSTRUMENTED_MESSAGE_DISPATCHER,
                                "callDispatcherStarted()V"))
                .transform(LAZY_EXECUTOR_SERVICE_DELEGATE,
                        // replace executor creation with the instrumented version
                        new CodeInsertingTransformer(instrData, METHOD_EXECUTOR$LZYCOMPUTE,
                                new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                INSTRUMENTED_LAZY_EXECUTOR_SERVICE_DELEGATE,
                                METHOD_EXECUTOR$LZYCOMPUTE)
                        // redirect the calls of the instrumented outer class to the original ones
                        .andThen(new CallChangingTransformer(METHOD_EXECUTOR$LZYCOMPUTE,
                                INSTRUMENTED_DISPATCHER, METHOD_INSTRUMENTED_GETCNMSYSTEM,
                                MESSAGE_DISPATCHER, METHOD_CNMSYSTEM))
                        .andThen(new CallChangingTransformer(METHOD_EXECUTOR$LZYCOMPUTE,
                                INSTRUMENTED_DISPATCHER, "akka$dispatch$InstrumentedDispatcher$$_cnmGetInstrMetadata()Ljava/lang/Object;",
                                MESSAGE_DISPATCHER, "_cnmInstrMetadata()Ljava/lang/Object;"))
                        .andThen(new CallChangingTransformer(METHOD_EXECUTOR$LZYCOMPUTE,
                                LAZY_EXECUTOR_SERVICE_DELEGATE, METHOD_INSTRUMENTED_OUTER,
                                LAZY_EXECUTOR_SERVICE_DELEGATE, METHOD_OUTER))
                        .andThen(new CodeInsertingTransformer(instrData, METHOD_EXECUTE,
                                new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                INSTRUMENTED_LAZY_EXECUTOR_SERVICE_DELEGATE,
                                METHOD_EXECUTE)
                                .andThen(new CallChangingTransformer(METHOD_EXECUTE,
                                        INSTRUMENTED_DISPATCHER, METHOD_INSTRUMENTED_GETCNMSYSTEM,
                                        MESSAGE_DISPATCHER, METHOD_CNMSYSTEM))
                                .andThen(new CallChangingTransformer(METHOD_EXECUTE,
                                        LAZY_EXECUTOR_SERVICE_DELEGATE, METHOD_INSTRUMENTED_OUTER,
                                        LAZY_EXECUTOR_SERVICE_DELEGATE, METHOD_OUTER))));
    };

    /**
     * First Akka version in which the scheduled shutdown action compiles to a different anonymous
     * class number.
     */
    private static final Version CHANGED_SCHEDULED_SHUTDOWN_ACTION_NAME_VERSION = new Version("2.4.5");

    /**
     * Chooses the anonymous class whose run method triggers the shutdown, based on the Akka
     * version in the instrumentation data.
     */
    private static String getScheduledShutdownActionClassName(final AkkaInstrumenterData instrData) {
        // Default for versions before the threshold, e.g. 2.4.4 compares below 2.4.5 and keeps
        // anon$2.
        String className = "akka/dispatch/MessageDispatcher$$anon$2";

        // A compareTo result of zero or more means the threshold or later, e.g. 2.4.5 itself or
        // 2.5.0 both select anon$3.
        if (instrData.getVersion().compareTo(CHANGED_SCHEDULED_SHUTDOWN_ACTION_NAME_VERSION) >= 0) {
            className = "akka/dispatch/MessageDispatcher$$anon$3";
        }

        return className;
    }
}
