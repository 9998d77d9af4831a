/*
 * Adds a boolean cnmInstrumented field, with Scala-style accessor and mutator, to
 * RecoveryPermitter and wraps its aroundReceive method.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class RecoveryPermitterInstrumenter {

    static final String RECOVERY_PERMITTER = "akka/persistence/RecoveryPermitter";

    /**
     * Package-private so AkkaPersistenceInstrumenter can pass this descriptor to its filter. The Z
     * result is a boolean, matching the field type below.
     */
    static final String INSTRUMENTED_METHOD = "cnmInstrumented()Z";

    private static final String INSTRUMENTED_FIELD_NAME = "cnmInstrumented";
    private static final String INSTRUMENTED_FIELD_TYPE = "Z";

    private static final String METHOD_RECEIVE = "aroundReceive(Lscala/PartialFunction;Ljava/lang/Object;)V";

    /**
     * The field members are added before aroundReceive is wrapped.
     */
    public final static TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(RECOVERY_PERMITTER,
                    Helpers.addScalaAccessorsAndMutators(data, RECOVERY_PERMITTER, INSTRUMENTED_FIELD_NAME, INSTRUMENTED_FIELD_TYPE)
                            .andThen(new MethodWrappingTransformer(data, RECOVERY_PERMITTER)
                                    .wrap(METHOD_RECEIVE))
            );
}
