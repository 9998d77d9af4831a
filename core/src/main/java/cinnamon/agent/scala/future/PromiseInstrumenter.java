/*
 * Builds the bytecode transformations for Scala's promise implementation classes and hands them to
 * the agent builder as a TransformerAdder. One common set applies whatever the Scala version:
 * instrumentation fields on the Promise$ companion, a cnmMetadata slot on the promise trait and
 * DefaultPromise, chained hook calls in tryComplete and onComplete, and extra fields plus wrapped
 * run methods on CallbackRunnable. A second set is chosen by the Scala version carried in the
 * data, one for 2.11 and earlier and one for 2.12, while later versions get only the common set.
 * Classes are named by JVM internal names with slashes, and methods by name plus descriptor.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import static cinnamon.agent.core.util.Helpers.addClass;
import static cinnamon.agent.core.util.Helpers.addFinalFields;
import static cinnamon.agent.core.util.Helpers.addMethod;
import static cinnamon.agent.core.util.Helpers.addScalaAccessorsAndMutators;
import static cinnamon.agent.core.util.Helpers.addScalaFinalVarsNoArgsInit;
import static cinnamon.agent.core.util.Helpers.addScalaVars;
import static cinnamon.agent.core.util.Helpers.initMethod;
import static cinnamon.agent.core.util.Helpers.insertChainCall;
import static cinnamon.agent.core.util.Helpers.insertInitialization;
import static cinnamon.agent.core.util.Helpers.replaceMethod;
import static cinnamon.agent.core.util.Helpers.wrapMethods;

/**
 * Instrument scala.concurrent.impl.Promise
 */
public class PromiseInstrumenter {
    /**
     * JVM internal names: a trailing $ marks the class of a Scala companion object, and
     * Outer$Inner marks a nested class.
     */
    private static final String IMPL_PROMISE = "scala/concurrent/impl/Promise";
    private static final String IMPL_PROMISE_OBJECT = "scala/concurrent/impl/Promise$";
    private static final String DEFAULT_PROMISE = "scala/concurrent/impl/Promise$DefaultPromise";
    private static final String KEPT_PROMISE = "scala/concurrent/impl/Promise$KeptPromise"; // In Scala versions < 2.13
    private static final String KEPT_PROMISE_OBJECT = "scala/concurrent/impl/Promise$KeptPromise$"; // In Scala versions < 2.13
    private static final String KEPT_PROMISE_KEPT = "scala/concurrent/impl/Promise$KeptPromise$Kept"; // In Scala versions < 2.13
    private static final String KEPT_PROMISE_SUCCESSFUL = "scala/concurrent/impl/Promise$KeptPromise$Successful"; // In Scala versions < 2.13
    private static final String KEPT_PROMISE_FAILED = "scala/concurrent/impl/Promise$KeptPromise$Failed"; // In Scala versions < 2.13

    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    /**
     * Field descriptor form: L, the internal class name, then a semicolon; BOOLEAN_TYPE below is
     * the primitive descriptor Z.
     */
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/scala/future/ScalaFutureInstrumentation;";
    private static final String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
    private static final String BOOLEAN_TYPE = "Z";
    /**
     * Method keys join a name and a descriptor; ()V means no arguments and a void return.
     */
    private static final String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

    // Metadata fields
    private static final String METADATA_FIELD = "cnmMetadata";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";
    private static final String INITIALIZE_PROMISE = "cnmInitializePromise()V";

    // Completing methods
    private static final String TRY_TYPE = "Lscala/util/Try;";
    private static final String SUCCESS_TYPE = "Lscala/util/Success;";
    private static final String FAILURE_TYPE = "Lscala/util/Failure;";

    private static final String TRY_CLASS = "scala/util/Try";
    private static final String RESOLVE_TRY_METHOD = "resolveTry";
    private static final String TRY_COMPLETE_METHOD = "tryComplete(Lscala/util/Try;)Z";

    /**
     * Hooks on Try that take a Future and return a Try; the created-and-completing variant goes
     * into KeptPromise's constructor rather than into tryComplete.
     */
    private static final String FUTURE_COMPLETING_METHOD = "cnmFutureCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";
    private static final String FUTURE_CREATED_AND_COMPLETING_METHOD = "cnmFutureCreatedAndCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

    // CallbackRunnable
    private static final String CALLBACK_RUNNABLE = "scala/concurrent/impl/CallbackRunnable";

    // Fields
    private static final String FUTURE_FIELD = "cnmFuture";
    private static final String FUTURE_TYPE = "Lscala/concurrent/Future;";
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String SCHEDULED_CONTEXT_FIELD = "cnmScheduledContext";

    // Run methods
    private static final String EXECUTE_WITH_VALUE_METHOD = "executeWithValue(Lscala/util/Try;)V";
    private static final String RUN_METHOD = "run()V";

    // Callback registration
    private static final String ON_COMPLETE_METHOD = "onComplete(Lscala/Function1;Lscala/concurrent/ExecutionContext;)V";
    private static final String EXECUTION_CONTEXT_TYPE = "Lscala/concurrent/ExecutionContext;";
    private static final String FUNCTION1_TYPE = "Lscala/Function1;";
    /**
     * Parameter descriptors handed to initMethod to pick the CallbackRunnable constructor that
     * takes an ExecutionContext and a Function1, in that order.
     */
    private static final String CALLBACK_RUNNABLE_INIT_TYPES = "Lscala/concurrent/ExecutionContext;Lscala/Function1;";
    private static final String FUTURE_CALLBACK_ADDED_METHOD = "cnmFutureCallbackAdded(Lscala/concurrent/Future;)Lscala/concurrent/impl/CallbackRunnable;";

    // Future *Scala 2.11 only*
    private static final String IMPL_FUTURE_OBJECT = "scala/concurrent/impl/Future$";
    private static final String PROMISE_COMPLETING_RUNNABLE = "scala/concurrent/impl/Future$PromiseCompletingRunnable";

    // PromiseCompletingRunnable
    private static final String EXECUTOR_FIELD = "cnmExecutor";

    private static final String FUTURE_APPLY_METHOD = "apply(Lscala/Function0;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";

    /**
     * Parameter descriptor for the PromiseCompletingRunnable constructor that takes only the
     * Function0 body.
     */
    private static final String PROMISE_COMPLETING_RUNNABLE_INIT_TYPES = "Lscala/Function0;";
    private static final String FUTURE_RUNNABLE_SCHEDULED_METHOD = "cnmFutureRunnableScheduled(Lscala/concurrent/ExecutionContext;)Lscala/concurrent/impl/Future$PromiseCompletingRunnable;";

    // Future *Scala 2.12*
    private static final String FUTURE_OBJECT = "scala/concurrent/Future$";

    // Future *Scala 2.12*
    private static final String INSTRUMENTED_FUTURE_OBJECT = "scala/concurrent/InstrumentedFuture$";
    private static final String INSTRUMENTED_PROMISE_COMPLETER = "scala/concurrent/InstrumentedPromiseCompleter";

    // Instruments
    private static final int[] ALOAD_THIS = {0};

    /**
     * Run by ScalaFutureInstrumenter's filter after TryInstrumenter. Each transform pairs a class
     * internal name with a transformer, and the steps for one class are combined with andThen in
     * the written order, so on DefaultPromise the metadata field is added before the
     * initialization call and the two hook insertions.
     */
    public static final TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance = (builder, data) -> {
        Version scalaVersion = data.getScalaVersion();
        AgentBuilder.TransformerBuilder result = builder
                //transform Promise
                .transform(IMPL_PROMISE_OBJECT,
                        addScalaFinalVarsNoArgsInit(data, IMPL_PROMISE_OBJECT, INITIALIZE_INSTRUMENTATION,
                                INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE))
                .transform(IMPL_PROMISE, addMetadataAccess(data, IMPL_PROMISE))
                .transform(DEFAULT_PROMISE,
                        addMetadataField(data, DEFAULT_PROMISE)
                                .andThen(insertInitialization(data, DEFAULT_PROMISE, INITIALIZE_PROMISE))
                                .andThen(insertFutureCompletingCall(data, DEFAULT_PROMISE,
                                        TRY_COMPLETE_METHOD, FUTURE_COMPLETING_METHOD))
                                .andThen(insertFutureCallbackAddedCall(data, DEFAULT_PROMISE)))
                //transform CallbackRunnable
                .transform(CALLBACK_RUNNABLE,
                        addFinalFields(data, CALLBACK_RUNNABLE,
                                FUTURE_FIELD, FUTURE_TYPE, CONTEXT_FIELD, OBJECT_TYPE, SCHEDULED_CONTEXT_FIELD, OBJECT_TYPE)
                                .andThen(addMethod(data, CALLBACK_RUNNABLE, FUTURE_CALLBACK_ADDED_METHOD))
                                .andThen(wrapMethods(data, CALLBACK_RUNNABLE, EXECUTE_WITH_VALUE_METHOD, RUN_METHOD)));
        //version dependent transformations
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) { //versions <= 2.11
            // Scala 2.11 and earlier: Future$.apply gets a hook after the
            // PromiseCompletingRunnable it constructs, that runnable gains cnmExecutor and
            // cnmContext fields, the scheduled hook method and a wrapped run, and KeptPromise gets
            // the metadata field, a completing hook in its constructor taking a Try, and the
            // onComplete hook.
            result.transform(IMPL_FUTURE_OBJECT,
                            insertFutureRunnableScheduledCall(data, IMPL_FUTURE_OBJECT, FUTURE_APPLY_METHOD))
                    .transform(PROMISE_COMPLETING_RUNNABLE,
                            addFinalFields(data, PROMISE_COMPLETING_RUNNABLE,
                                    EXECUTOR_FIELD, EXECUTION_CONTEXT_TYPE, CONTEXT_FIELD, OBJECT_TYPE)
                                    .andThen(addMethod(data, PROMISE_COMPLETING_RUNNABLE,
                                            FUTURE_RUNNABLE_SCHEDULED_METHOD))
                                    .andThen(wrapMethods(data, PROMISE_COMPLETING_RUNNABLE, RUN_METHOD)))
                    .transform(KEPT_PROMISE,
                            addMetadataField(data, KEPT_PROMISE)
                                    .andThen(insertFutureCompletingCall(data, KEPT_PROMISE, initMethod(TRY_TYPE),
                                            FUTURE_CREATED_AND_COMPLETING_METHOD))
                                    .andThen(insertFutureCallbackAddedCall(data, KEPT_PROMISE))
                    );
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0){ //version 2.12
            // Scala 2.12: Future$.apply is replaced by the apply of InstrumentedFuture$ and
            // InstrumentedPromiseCompleter is added as a new class; Kept gets the onComplete hook,
            // while Successful and Failed have their constructor, taking a Success or a Failure,
            // replaced and then gain the metadata field. For example 2.12.x fails the first
            // comparison and passes this one, while 2.13.x passes neither.
            result.transform(FUTURE_OBJECT,
                            replaceMethod(data, FUTURE_APPLY_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_APPLY_METHOD)
                                    .andThen(addClass(data, INSTRUMENTED_PROMISE_COMPLETER)))
                    .transform(KEPT_PROMISE_KEPT,
                            insertFutureCallbackAddedCall(data, KEPT_PROMISE_KEPT))
                    .transform(KEPT_PROMISE_SUCCESSFUL,
                            replaceMethod(data, initMethod(SUCCESS_TYPE), KEPT_PROMISE_SUCCESSFUL, initMethod(SUCCESS_TYPE))
                                    .andThen(addMetadataField(data, KEPT_PROMISE_SUCCESSFUL)))
                    .transform(KEPT_PROMISE_FAILED,
                            replaceMethod(data, initMethod(FAILURE_TYPE), KEPT_PROMISE_FAILED, initMethod(FAILURE_TYPE))
                                    .andThen(addMetadataField(data, KEPT_PROMISE_FAILED)));
        }

        // ScalaFutureInstrumenter only builds data for 2.11 and 2.12, so the path with no extra
        // transforms for 2.13 and later is not reached through that filter.
        return result;
    };

    /**
     * Used on the Promise trait, which gets accessor and mutator methods for cnmMetadata typed as
     * Object, while concrete promise classes get the backing var through addMetadataField.
     */
    private static AgentBuilder.Transformer addMetadataAccess(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data,
                                                              String className) {
        return addScalaAccessorsAndMutators(data, className, METADATA_FIELD, OBJECT_TYPE);
    }

    private static AgentBuilder.Transformer addMetadataField(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        return addScalaVars(data, className, METADATA_FIELD, OBJECT_TYPE);
    }

    private static CodeInsertingTransformer insertFutureCompletingCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data,
                                                                       String className, String method, String completingMethod) {
        // Chains into method of className a call to Promise$'s private resolveTry, looked up with
        // a Try argument and a Try result in the Promise class for the running Scala version, with
        // slot 0 as the receiver-side argument, followed by completingMethod on Try. The method
        // argument decides where the chain goes: tryComplete for DefaultPromise, the Try
        // constructor for KeptPromise.
        return insertChainCall(
                data, className, method,
                IMPL_PROMISE_OBJECT, new cinnamon.agent.core.scala.Class(data.getScalaVersion(), IMPL_PROMISE)
                        .getReachablePrivateMethod(RESOLVE_TRY_METHOD, TRY_TYPE, TRY_TYPE), ALOAD_THIS,
                TRY_CLASS, completingMethod
        );
    }

    private static CodeInsertingTransformer insertFutureCallbackAddedCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data,
                                                                          String className) {
        // Hooks onComplete of className: the CallbackRunnable constructed there from an
        // ExecutionContext and a Function1 is chained to its cnmFutureCallbackAdded, with slot 0,
        // the promise, as the Future argument and the CallbackRunnable as the result.
        return insertChainCall(
                data, className, ON_COMPLETE_METHOD,
                CALLBACK_RUNNABLE, initMethod(CALLBACK_RUNNABLE_INIT_TYPES), ALOAD_THIS,
                CALLBACK_RUNNABLE, FUTURE_CALLBACK_ADDED_METHOD
        );
    }

    private static CodeInsertingTransformer insertFutureRunnableScheduledCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data,
                                                                              String className, String method) {
        // Slot 2 is the ExecutionContext argument of Future$.apply(Function0, ExecutionContext):
        // slot 0 holds the Future$ module instance and slot 1 the Function0. That matches the
        // single ExecutionContext parameter of cnmFutureRunnableScheduled, chained after the
        // PromiseCompletingRunnable(Function0) constructor.
        return insertChainCall(
                data, className, method,
                PROMISE_COMPLETING_RUNNABLE, initMethod(PROMISE_COMPLETING_RUNNABLE_INIT_TYPES), new int[]{2},
                PROMISE_COMPLETING_RUNNABLE, FUTURE_RUNNABLE_SCHEDULED_METHOD
        );
    }

}
