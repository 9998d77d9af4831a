/*
 * Does the same job as the cluster filter one package deeper. Classes under akka/cluster/sharding/
 * go to an AkkaTransformerFilter labelled "Akka Cluster Sharding", which is given the ShardRegion
 * class, a method descriptor and the shard-region and shard adders, plus an empty second list.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaClusterShardingInstrumenter {
    /**
     * Public, unlike the other constants here, so code outside this class can read the module
     * name.
     */
    public static final String MODULE = "akka-cluster-sharding";
    private static final String SHARD_REGION = "akka/cluster/sharding/ShardRegion";
    /**
     * Descriptor of a method that takes no arguments and returns a RemoteInstrumentation.
     */
    private static final String INSTRUMENTED_METHOD = "cnmInstrumentation()Lcinnamon/instrument/akka/RemoteInstrumentation;";

    /**
     * This is a selector transformer, which for classes under akka/cluster/sharding/ will
     * invoke its contained TransformerAdders.
     */
    public static final TransformerFilterAdder instance = builder ->
            builder.filterStartsWith("akka/cluster/sharding/",
                    new AkkaTransformerFilter(
                            "Akka Cluster Sharding",
                            SHARD_REGION,
                            INSTRUMENTED_METHOD,
                            Arrays.asList(ClusterShardRegionInstrumenter.instance, ClusterShardIntrumenter.instance),
                            Collections.emptyList()));

}
