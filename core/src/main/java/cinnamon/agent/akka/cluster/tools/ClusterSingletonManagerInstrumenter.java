/*
 * Wraps gotoOldest on the cluster singleton manager. Which class is targeted depends on the Akka
 * version. Any version below AKKA_24_VERSION targets the akka/contrib/pattern class, and any other
 * version targets the akka/cluster/singleton class. Before choosing, the adder resolves the
 * cluster tools module's version and reselects the instrumentation data when that version differs
 * from the one it was given.
 */
package cinnamon.agent.akka.cluster.tools;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

/**
 * Instrumentation for the Cluster Singleton Manager.
 */
public class ClusterSingletonManagerInstrumenter {

  private static final String CLUSTER_SINGLETON_MANAGER_AKKA24 = "akka/cluster/singleton/ClusterSingletonManager";
  private static final String CLUSTER_SINGLETON_MANAGER_AKKA23 = "akka/contrib/pattern/ClusterSingletonManager";

  private static final String GOTO_OLDEST_METHOD = "gotoOldest()Lakka/actor/FSM$State;";

  public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
    // Looks up the akka-cluster-tools version under MODULE, passing the incoming Akka version as
    // the second argument.
    final Version version = AkkaManifestInfo.INSTANCE.getVersion(AkkaClusterToolsInstrumenter.MODULE, data.getVersion());
    // A differing module version replaces data while keeping the Scala version. Both the class
    // path and the wrapper bytes then follow the module's version rather than the incoming one.
    if (version.compareTo(data.getVersion()) != 0) {
      data = AkkaInstrumenterData.selectFor(version, data.getScalaVersion());
    }

    return builder.transform(getClassSignature(data), new MethodWrappingTransformer(data, getClassSignature(data))
      .wrap(GOTO_OLDEST_METHOD));
  };

  /**
   * Only a version below AKKA_24_VERSION (compareTo < 0) selects the contrib path. An equal
   * version, or any later one, selects the akka/cluster/singleton path.
   */
  private static String getClassSignature(AkkaInstrumenterData data) {
    if (data.getVersion().compareTo(AkkaVersions.AKKA_24_VERSION) < 0) {
      return CLUSTER_SINGLETON_MANAGER_AKKA23;
    } else {
      return CLUSTER_SINGLETON_MANAGER_AKKA24;
    }
  }
}
