/*
 * Adds hooks to the Akka Persistence Eventsourced trait for recovery start, replay success,
 * recovery failure, persist failure and persist rejection. A Trait built from the Scala version in
 * use resolves every target and hook method name. A CodeInsertingTransformer is then chained for
 * each of the five targets. Each one places a call to the matching hook before every return of the
 * target method. All five modify the trait's implementation class, and that class also owns the
 * hook methods.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class EventsourcedInstrumenter {

    private static final String EVENTSOURCED = "akka/persistence/Eventsourced";

    private static final String METHOD_START_RECOVERY = "startRecovery";
    /**
     * Argument types are given without parentheses and the result type is kept separate, so Trait
     * can build the full descriptor.
     */
    private static final String ARGUMENTS_START_RECOVERY = "Lakka/persistence/Recovery;";

    private static final String METHOD_ON_REPLAY_SUCCESS = "onReplaySuccess";

    private static final String METHOD_ON_RECOVERY_FAILURE = "onRecoveryFailure";
    private static final String METHOD_ON_PERSIST_FAILURE = "onPersistFailure";
    private static final String METHOD_ON_PERSIST_REJECTED = "onPersistRejected";
    private static final String ARGUMENTS_ON_RECOVERY_FAILURE = "Ljava/lang/Throwable;Lscala/Option;";
    /**
     * Throwable, Object, then J, the JVM code for long. onPersistFailure and onPersistRejected
     * share this list.
     */
    private static final String ARGUMENTS_ON_PERSIST_ANOMALY = "Ljava/lang/Throwable;Ljava/lang/Object;J";

    /**
     * V is the JVM code for a void result.
     */
    private static final String VOID_METHOD_RESULT = "V";

    /**
     * Hook names are resolved on the same trait. Each hook takes the same argument list as the
     * method it follows, so startRecovery(Recovery)V gets a call to start(Recovery)V.
     */
    private static final String INSTRUMENTATION_METHOD_START = "start";
    private static final String INSTRUMENTATION_METHOD_RECOVERY_SUCCESS = "recoverySuccess";
    private static final String INSTRUMENTATION_METHOD_RECOVERY_FAILURE = "recoveryFailure";
    private static final String INSTRUMENTATION_METHOD_PERSIST_FAILURE = "persistFailure";
    private static final String INSTRUMENTATION_METHOD_PERSIST_REJECTED = "persistRejected";

    public final static TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        // The Scala version is passed so the resolved names match how that version compiles the
        // trait.
        Trait trait = new Trait(data.getScalaVersion(), EVENTSOURCED);

        // startRecovery is the only target resolved with getPrivateMethod. The other four use
        // getMethod.
        String startRecoveryMethod = trait.getPrivateMethod(METHOD_START_RECOVERY, ARGUMENTS_START_RECOVERY, VOID_METHOD_RESULT);
        // onReplaySuccess and its recoverySuccess hook are resolved by name alone, with no
        // argument or result strings.
        String onReplaySuccessMethod = trait.getMethod(METHOD_ON_REPLAY_SUCCESS);
        String onRecoveryFailureMethod = trait.getMethod(METHOD_ON_RECOVERY_FAILURE, ARGUMENTS_ON_RECOVERY_FAILURE, VOID_METHOD_RESULT);
        String onPersistFailureMethod = trait.getMethod(METHOD_ON_PERSIST_FAILURE, ARGUMENTS_ON_PERSIST_ANOMALY, VOID_METHOD_RESULT);
        String onPersistRejectedMethod = trait.getMethod(METHOD_ON_PERSIST_REJECTED, ARGUMENTS_ON_PERSIST_ANOMALY, VOID_METHOD_RESULT);

        // Every target and inserted call refers to trait.getImplementationName(), not to
        // EVENTSOURCED directly.
        return builder
                .transform(trait.getImplementationName(), new CodeInsertingTransformer(data, startRecoveryMethod,
                        new CodeInsertingTransformer.BeforeReturnInsertionPoint(), trait.getImplementationName(),
                        trait.getMethod(INSTRUMENTATION_METHOD_START, ARGUMENTS_START_RECOVERY, VOID_METHOD_RESULT))
                        .andThen(new CodeInsertingTransformer(data, onReplaySuccessMethod, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                trait.getImplementationName(), trait.getMethod(INSTRUMENTATION_METHOD_RECOVERY_SUCCESS)))
                        .andThen(new CodeInsertingTransformer(data, onRecoveryFailureMethod, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                trait.getImplementationName(), trait.getMethod(INSTRUMENTATION_METHOD_RECOVERY_FAILURE, ARGUMENTS_ON_RECOVERY_FAILURE, VOID_METHOD_RESULT)))
                        .andThen(new CodeInsertingTransformer(data, onPersistFailureMethod, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                trait.getImplementationName(), trait.getMethod(INSTRUMENTATION_METHOD_PERSIST_FAILURE, ARGUMENTS_ON_PERSIST_ANOMALY, VOID_METHOD_RESULT)))
                        .andThen(new CodeInsertingTransformer(data, onPersistRejectedMethod, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                trait.getImplementationName(), trait.getMethod(INSTRUMENTATION_METHOD_PERSIST_REJECTED, ARGUMENTS_ON_PERSIST_ANOMALY, VOID_METHOD_RESULT))));
    };
}
