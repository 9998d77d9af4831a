/*
 * Registers a filter for class names starting with akka/cluster/singleton/. The filter is an
 * AkkaTransformerFilter labelled "Akka Cluster Tools", with the singleton manager class and its
 * aroundGotoOldest signature as the check, the singleton manager instrumenter as its one adder,
 * and an empty second list.
 */
package cinnamon.agent.akka.cluster.tools;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

/**
 * Instrumentation for the Akka Cluster tools
 */
public final class AkkaClusterToolsInstrumenter {
  /**
   * ClusterSingletonManagerInstrumenter passes this key to AkkaManifestInfo to look up the cluster
   * tools module's own version.
   */
  public static final String MODULE = "akka-cluster-tools";
  public static final TransformerFilterAdder instance = builder -> {
    return builder.filterStartsWith("akka/cluster/singleton/", new AkkaTransformerFilter(
    "Akka Cluster Tools", "akka/cluster/singleton/ClusterSingletonManager", "aroundGotoOldest()Lakka/actor/FSM$State;",

        Arrays.asList(
          ClusterSingletonManagerInstrumenter.instance),

        Collections.emptyList()));
  };
}
