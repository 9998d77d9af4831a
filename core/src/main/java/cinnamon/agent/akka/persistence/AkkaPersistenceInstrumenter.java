/*
 * Registers Akka Persistence instrumentation for classes whose internal name starts with
 * akka/persistence/, handing them to an AkkaTransformerFilter built from the Eventsourced and
 * RecoveryPermitter transformer adders.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

/**
 * This is the main entry point to instrumenting Akka Persistence.
 */
public final class AkkaPersistenceInstrumenter {

    private static final String FILTER = "akka/persistence/";
    private static final String MODULE_NAME = "Akka Persistence";

    /**
     * The filter is given the same class name and cnmInstrumented()Z descriptor that
     * RecoveryPermitterInstrumenter defines, and an empty second list.
     */
    public final static TransformerFilterAdder instance = (builder) ->
            builder.filterStartsWith(FILTER,
                    new AkkaTransformerFilter(MODULE_NAME, RecoveryPermitterInstrumenter.RECOVERY_PERMITTER,
                            RecoveryPermitterInstrumenter.INSTRUMENTED_METHOD,
                            Arrays.asList(EventsourcedInstrumenter.instance, RecoveryPermitterInstrumenter.instance),
                            Collections.emptyList()));

}
