package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Marks the cluster provider as instrumented, and has it subscribe a listener that reports the
 * cluster's state and its members' and leaders' events.
 */
public class ClusterActorRefProviderInstrumenter {

    private static final String CLUSTER_ACTOR_REF_PROVIDER = "akka/cluster/ClusterActorRefProvider";
    private static final String INSTRUMENTED_CLUSTER_ACTOR_REF_PROVIDER = "akka/cluster/InstrumentedClusterActorRefProvider";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(CLUSTER_ACTOR_REF_PROVIDER,
                    Helpers.addScalaAccessorsAndMutators(data, INSTRUMENTED_CLUSTER_ACTOR_REF_PROVIDER, "cnmInstrumented", "Z")
                            .andThen(Helpers.wrapMethods(data, INSTRUMENTED_CLUSTER_ACTOR_REF_PROVIDER, "init(Lakka/actor/ActorSystemImpl;)V"))
                            .andThen(new ClassAddingTransformer(data, "akka/cluster/InstrumentationClusterEventListener")));
}
