/*
 * Registers a filter that, for classes whose internal names start with akka/cluster/, hands an
 * AkkaTransformerFilter labelled "Akka Cluster" three things: the ClusterActorRefProvider class
 * name, a method descriptor, and two transformer adders (the actor-ref-provider one and the
 * seed-node join one).
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaClusterInstrumenter {
    private static final String CLUSTER_ACTORREF_PROVIDER = "akka/cluster/ClusterActorRefProvider";
    /**
     * Method name plus JVM descriptor: no arguments, returns a boolean (Z).
     */
    private static final String INSTRUMENTED_METHOD = "cnmInstrumented()Z";

    /**
     * This is a selector transformer, which for classes under akka/cluster/ will
     * invoke its contained TransformerAdders.
     */
    public static final TransformerFilterAdder instance = builder ->
        builder.filterStartsWith("akka/cluster/",
            new AkkaTransformerFilter(
                "Akka Cluster",
                CLUSTER_ACTORREF_PROVIDER,
                INSTRUMENTED_METHOD,
                Arrays.asList(ClusterActorRefProviderInstrumenter.instance, JoinSeedNodeProcessInstrumenter.instance),
                Collections.emptyList()));

}
