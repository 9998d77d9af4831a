/*
 * Rewrites akka/cluster/sharding/Shard as it loads so it calls into InstrumentedShard. A single
 * chained transformer first adds four cnm fields (instrumentation, self address, type name, shard
 * id). It then inserts a call to shardInitialized before the constructor returns and a call into
 * entityTerminated before that method returns, and finally wraps getEntity. The constructor
 * descriptor is picked by Akka version, because the third constructor parameter differs between
 * versions.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class ClusterShardIntrumenter {
    private static final String SHARD_ORIGINAL = "akka/cluster/sharding/Shard";
    private static final String SHARD_INSTRUMENTED = "akka/cluster/sharding/InstrumentedShard";
    /**
     * Constructor descriptor used from AKKA_2510_VERSION on, where the third parameter is a
     * scala.Function1 rather than Props.
     */
    private static final String SHARD_ORIGINAL_INIT_METHOD_AKKA_25 =
            "<init>(Ljava/lang/String;Ljava/lang/String;Lscala/Function1;" +
                    "Lakka/cluster/sharding/ClusterShardingSettings;Lscala/PartialFunction;Lscala/Function1;Ljava/lang/Object;)V";
    /**
     * Constructor descriptor for versions below AKKA_2510_VERSION; it takes Props as the third
     * argument and is otherwise identical to the one above.
     */
    private static final String SHARD_ORIGINAL_INIT_METHOD_AKKA_24_259 =
            "<init>(Ljava/lang/String;Ljava/lang/String;Lakka/actor/Props;" +
                    "Lakka/cluster/sharding/ClusterShardingSettings;Lscala/PartialFunction;Lscala/Function1;Ljava/lang/Object;)V";
    /**
     * Hook inserted before the constructor returns; it takes two Strings.
     */
    private static final String SHARD_INSTRUMENTED_INIT_METHOD =
            "shardInitialized(Ljava/lang/String;Ljava/lang/String;)V";
    private static final String GET_ENTITY_METHOD = "getEntity(Ljava/lang/String;)Lakka/actor/ActorRef;";
    private static final String ENTITY_TERMINATED_METHOD = "entityTerminated(Lakka/actor/ActorRef;)V";
    /**
     * Same descriptor as ENTITY_TERMINATED_METHOD, so the hook in InstrumentedShard carries the
     * original method's name and signature.
     */
    private static final String INSTRUMENTED_ENTITY_TERMINATED_METHOD = "entityTerminated(Lakka/actor/ActorRef;)V";
    /**
     * The name/type pairs below are passed in order to the field-adding helper, so each name must
     * be followed directly by its descriptor.
     */
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_FIELD_TYPE = "Lcinnamon/instrument/akka/RemoteInstrumentation;";
    private static final String SELF_ADDRESS_FIELD = "cnmSelfAddress";
    private static final String SELF_ADDRESS_FIELD_TYPE = "Lakka/actor/Address;";
    private static final String TYPE_NAME_FIELD = "cnmTypeName";
    private static final String TYPE_NAME_FIELD_TYPE = "Ljava/lang/String;";
    private static final String SHARD_ID_FIELD = "cnmShardId";
    private static final String SHARD_ID_FIELD_TYPE = "Ljava/lang/String;";

    /**
     * A version below AKKA_2510_VERSION compares negative and gets the Props-based descriptor,
     * while an equal or newer version gets the Function1 one. The chosen descriptor is the one the
     * constructor hook targets.
     */
    private static String getShardInitializedMethodSignature(AkkaInstrumenterData data) {
        if(data.getVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0) {
            return SHARD_ORIGINAL_INIT_METHOD_AKKA_24_259;
        }
        else {
            return SHARD_ORIGINAL_INIT_METHOD_AKKA_25;
        }
    }

    /**
     * The transformers run in andThen order on the single Shard class. The field step comes first,
     * so the constructor hook, the entityTerminated hook and the getEntity wrapper all apply to a
     * class that already declares the cnm fields.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) ->
            builder.transform(SHARD_ORIGINAL,
                    Helpers.addScalaVarFieldsAndMethods(
                            data,
                            SHARD_INSTRUMENTED,
                            true,
                            0,
                            INSTRUMENTATION_FIELD, INSTRUMENTATION_FIELD_TYPE,
                            SELF_ADDRESS_FIELD, SELF_ADDRESS_FIELD_TYPE,
                            TYPE_NAME_FIELD, TYPE_NAME_FIELD_TYPE,
                            SHARD_ID_FIELD, SHARD_ID_FIELD_TYPE)
                    .andThen(new CodeInsertingTransformer(
                            data,
                            getShardInitializedMethodSignature(data),
                            new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                            SHARD_INSTRUMENTED,
                            SHARD_INSTRUMENTED_INIT_METHOD))
                    .andThen(new CodeInsertingTransformer(
                            data,
                            ENTITY_TERMINATED_METHOD,
                            new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                            SHARD_INSTRUMENTED,
                            INSTRUMENTED_ENTITY_TERMINATED_METHOD))
                    .andThen(new MethodWrappingTransformer(data, SHARD_INSTRUMENTED)
                            .wrap(GET_ENTITY_METHOD))
            );
}
