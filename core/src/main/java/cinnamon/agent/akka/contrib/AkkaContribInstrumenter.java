/*
 * Registers a filter for class names starting with akka/contrib/. It builds an
 * AkkaTransformerFilter labelled "Akka Contrib", which checks the contrib ClusterSingletonManager
 * for aroundGotoOldest and runs the singleton manager and shard region adders. The singleton adder
 * serves both this filter and the cluster tools one, because it picks the contrib class path
 * itself when the resolved Akka version is below AKKA_24_VERSION.
 */
package cinnamon.agent.akka.contrib;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.akka.cluster.sharding.ClusterShardRegionInstrumenter;
import cinnamon.agent.akka.cluster.tools.ClusterSingletonManagerInstrumenter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

/**
 * Instrumentation for the Akka Contrib module
 */
public final class AkkaContribInstrumenter {
  public static final TransformerFilterAdder instance = builder -> {
    return builder.filterStartsWith("akka/contrib/", new AkkaTransformerFilter(
        "Akka Contrib", "akka/contrib/pattern/ClusterSingletonManager", "aroundGotoOldest()Lakka/actor/FSM$State;",

        Arrays.asList(
            ClusterSingletonManagerInstrumenter.instance,
            ClusterShardRegionInstrumenter.instance)

        , Collections.emptyList()));
  };
}
