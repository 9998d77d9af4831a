/*
 * Rewrites akka/cluster/sharding/ShardRegion as it loads so that its constructor, postStop and
 * deliverMessage call into InstrumentedShardRegion. The adder first settles which version to use,
 * taking the sharding module's own version when it differs from core Akka. It then builds one
 * chain: add four cnm fields, insert the region-initialised hook before the constructor returns,
 * and wrap postStop and deliverMessage. From AKKA_24_VERSION on, getShard and receiveTerminated
 * are wrapped as well. Every descriptor is chosen from that settled version, so the constructor
 * shapes and hook names must stay aligned with their version bounds.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

public class ClusterShardRegionInstrumenter {
    private static final String SHARD_REGION_ORIGINAL_AKKA24 = "akka/cluster/sharding/ShardRegion";
    private static final String SHARD_REGION_ORIGINAL_AKKA25 = "akka/cluster/sharding/ShardRegion";
    private static final String SHARD_REGION_INSTRUMENTATION_AKKA24 = "akka/cluster/sharding/InstrumentedShardRegion";
    private static final String SHARD_REGION_INSTRUMENTATION_AKKA25 = "akka/cluster/sharding/InstrumentedShardRegion";
    /**
     * Constructor descriptor hooked below AKKA_25_VERSION: seven parameters, ending with a plain
     * Object.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA24 = "<init>" +
            "(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;)V";

    /**
     * Used from AKKA_25_VERSION up to, but not including, AKKA_255_VERSION; it adds a trailing
     * ActorRef and int to the older shape.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA254 = "<init>" +
            "(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lakka/actor/ActorRef;" +
            "I)V";

    /**
     * Used from AKKA_255_VERSION on; it matches the one above but has a second scala.Option right
     * after the first String and Option.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA25 = "<init>" +
            "(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lakka/actor/ActorRef;" +
            "I)V";

    /**
     * Instrumented init method used for Akka versions before 2.5.10.
     */
    private static final String INSTRUMENTED_INIT_METHOD_AKKA24 = "shardRegionInitialized(Ljava/lang/String;Lscala/Option;)V";
    /**
     * Selected from AKKA_25_VERSION up to below AKKA_2510_VERSION. It has the same descriptor as
     * INSTRUMENTED_INIT_METHOD_AKKA24, so only the 2510 variant calls a differently named hook.
     */
    private static final String INSTRUMENTED_INIT_METHOD_AKKA259 = "shardRegionInitialized(Ljava/lang/String;Lscala/Option;)V";

    /**
     * Instrumented init method used for Akka 2.5.10 and later.
     */
    private static final String INSTRUMENTED_INIT_METHOD_AKKA25 = "shardRegionInitialized2510(Ljava/lang/String;Lscala/Option;)V";
    /**
     * Wrapped on every version, whereas GET_SHARD_METHOD and RECEIVE_TERMINATED_METHOD are wrapped
     * only from AKKA_24_VERSION on.
     */
    private static final String DELIVER_METHOD = "deliverMessage(Ljava/lang/Object;Lakka/actor/ActorRef;)V";
    private static final String GET_SHARD_METHOD = "getShard(Ljava/lang/String;)Lscala/Option;";
    private static final String RECEIVE_TERMINATED_METHOD = "receiveTerminated(Lakka/actor/ActorRef;)V";
    private static final String POST_STOP_METHOD = "postStop()V";
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_FIELD_TYPE = "Lcinnamon/instrument/akka/RemoteInstrumentation;";
    private static final String SELF_ADDRESS_FIELD = "cnmSelfAddress";
    private static final String SELF_ADDRESS_FIELD_TYPE = "Lakka/actor/Address;";
    private static final String TYPE_NAME_FIELD = "cnmTypeName";
    private static final String TYPE_NAME_FIELD_TYPE = "Ljava/lang/String;";
    /**
     * Unlike the Shard instrumenter, which adds a shard-id String as its fourth field, the region
     * adds this Option field.
     */
    private static final String ENTITY_PROPS_FIELD = "cnmEntityProps";
    private static final String ENTITY_PROPS_FIELD_TYPE = "Lscala/Option;";

    /**
     * Below AKKA_25_VERSION this returns the AKKA24 name, otherwise the AKKA25 one; the result is
     * the class passed to builder.transform.
     */
    private static String getOriginalClass(AkkaInstrumenterData data) {
        if(data.getVersion().compareTo(AkkaVersions.AKKA_25_VERSION) < 0) {
            return SHARD_REGION_ORIGINAL_AKKA24;
        }
        else {
            return SHARD_REGION_ORIGINAL_AKKA25;
        }
    }

    /**
     * Uses the same AKKA_25_VERSION split as getOriginalClass; every transformer in the chain is
     * built with the result as its hook class.
     */
    private static String getInstrumentedClass(AkkaInstrumenterData data) {
        if(data.getVersion().compareTo(AkkaVersions.AKKA_25_VERSION) < 0) {
            return SHARD_REGION_INSTRUMENTATION_AKKA24;
        }
        else {
            return SHARD_REGION_INSTRUMENTATION_AKKA25;
        }
    }

    /**
     * Three-way choice. For example, a version at or above AKKA_25_VERSION but below
     * AKKA_255_VERSION fails the first test, passes the second, and gets
     * ORIGINAL_INIT_METHOD_AKKA254.
     */
    private static String getInitMethodSignature(AkkaInstrumenterData data) {
        if(data.getVersion().compareTo(AkkaVersions.AKKA_25_VERSION) < 0) {
            return ORIGINAL_INIT_METHOD_AKKA24;
        } else if(data.getVersion().compareTo(AkkaVersions.AKKA_255_VERSION) < 0)  {
            return ORIGINAL_INIT_METHOD_AKKA254;
        } else {
            return ORIGINAL_INIT_METHOD_AKKA25;
        }
    }

    /**
     * The split here is at AKKA_2510_VERSION, not AKKA_255_VERSION. So a version between
     * AKKA_255_VERSION and AKKA_2510_VERSION hooks the newest constructor but still calls the
     * non-2510 hook.
     */
    private static String getShardRegionInitializedMethodSignature(AkkaInstrumenterData data) {
        if(data.getVersion().compareTo(AkkaVersions.AKKA_25_VERSION) < 0) {
            return INSTRUMENTED_INIT_METHOD_AKKA24;
        }
        else if(data.getVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0) {
            return INSTRUMENTED_INIT_METHOD_AKKA259;
        } else {
            return INSTRUMENTED_INIT_METHOD_AKKA25;
        }
    }

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, akkaInstrumenterData) -> {
        // Looks up the version for the akka-cluster-sharding module, passing the core Akka version
        // from the incoming data along with the name.
        Version clusterShardingVersion = AkkaManifestInfo.INSTANCE.getVersion("akka-cluster-sharding", akkaInstrumenterData.getVersion());
        // The data is rebuilt for the sharding version, keeping the same Scala version, only when
        // the two versions differ. Because the lambda parameter is reassigned, every later version
        // check and descriptor choice reads the sharding version.
        if(clusterShardingVersion.compareTo(akkaInstrumenterData.getVersion()) != 0) {
            akkaInstrumenterData = AkkaInstrumenterData.selectFor(clusterShardingVersion, akkaInstrumenterData.getScalaVersion());
        }
        // Base chain shared by all versions; the branches below may append further wrappers before
        // it is handed to transform.
        AgentBuilder.Transformer transformer = Helpers.addScalaVarFieldsAndMethods(
                akkaInstrumenterData,
                getInstrumentedClass(akkaInstrumenterData),
                true,
                0,
                INSTRUMENTATION_FIELD, INSTRUMENTATION_FIELD_TYPE,
                SELF_ADDRESS_FIELD, SELF_ADDRESS_FIELD_TYPE,
                TYPE_NAME_FIELD, TYPE_NAME_FIELD_TYPE,
                ENTITY_PROPS_FIELD, ENTITY_PROPS_FIELD_TYPE)
                .andThen(new CodeInsertingTransformer(
                akkaInstrumenterData,
                getInitMethodSignature(akkaInstrumenterData),
                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                getInstrumentedClass(akkaInstrumenterData),
                getShardRegionInitializedMethodSignature(akkaInstrumenterData)))
                .andThen(new MethodWrappingTransformer(akkaInstrumenterData, getInstrumentedClass(akkaInstrumenterData))
                        .wrap(POST_STOP_METHOD))
                .andThen(new MethodWrappingTransformer(akkaInstrumenterData, getInstrumentedClass(akkaInstrumenterData))
                        .wrap(DELIVER_METHOD));

        // Below AKKA_24_VERSION only the base chain is applied.
        if (akkaInstrumenterData.getVersion().compareTo(AkkaVersions.AKKA_24_VERSION) < 0) {
            return builder.transform(getOriginalClass(akkaInstrumenterData), transformer);
        } else {
            // The getShard and receiveTerminated wrappers are appended after the deliverMessage
            // wrapper, so they come last in the chain.
            return builder.transform(getOriginalClass(akkaInstrumenterData),
                            transformer.andThen(new MethodWrappingTransformer(akkaInstrumenterData, getInstrumentedClass(akkaInstrumenterData))
                                    .wrap(GET_SHARD_METHOD))
                                    .andThen(new MethodWrappingTransformer(akkaInstrumenterData, getInstrumentedClass(akkaInstrumenterData))
                                            .wrap(RECEIVE_TERMINATED_METHOD))
            );
        }
    };
}
