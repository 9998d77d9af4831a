/*
 * Registers bytecode transformations that give Akka Artery remote envelopes and header builders a
 * per-message context slot, and that wrap the methods which create, copy and dispatch remote
 * messages and carry their metadata. The `instance` adder first picks instrumenter data that
 * matches the akka-remote module's version. It builds Scala trait and class names for that data's
 * Scala version and resolves version-dependent method descriptors through selectMethods. It chains
 * the transforms shared by all versions, then appends either preAkka2415 or postAkka2415 depending
 * on how the Akka version compares with AKKA_2414_VERSION.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Class;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer.BeforeReturnInsertionPoint;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static cinnamon.agent.akka.AkkaVersions.AKKA_2414_VERSION;
import static cinnamon.agent.akka.AkkaVersions.AKKA_256_VERSION;
import static cinnamon.agent.core.asm.NameAndAccess.convert;

public class RemoteArteryInstrumenter {

    public static final String REMOTE_INSTRUMENTS = "akka/remote/artery/RemoteInstruments";
    /**
     * Appending "$" gives the JVM class name of the Scala companion object, which is where the
     * static-like `create` method lives.
     */
    public static final String REMOTE_INSTRUMENTS_OBJECT = REMOTE_INSTRUMENTS + "$";
    public static final String CREATE_METHOD = "create";
    public static final String CINNAMON_ARTERY_REMOTE_INSTRUMENT = "akka/remote/artery/CinnamonArteryRemoteInstrument";

    public static final String OUTBOUND_ENVELOPE = "akka/remote/artery/OutboundEnvelope";
    public static final String INBOUND_ENVELOPE = "akka/remote/artery/InboundEnvelope";
    /**
     * Method constants join the name and the JVM descriptor into one string, the form the wrapping
     * and inserting transformers and `convert` take here.
     */
    public static final String CONTEXT_METHOD = "context()Ljava/lang/Object;";
    public static final String SET_CONTEXT_METHOD = "setContext(Ljava/lang/Object;)V";
    public static final String REUSABLE_OUTBOUND_ENVELOPE = "akka/remote/artery/ReusableOutboundEnvelope";
    public static final String REUSABLE_INBOUND_ENVELOPE = "akka/remote/artery/ReusableInboundEnvelope";
    public static final String COPY_METHOD = "copy()Lakka/remote/artery/OutboundEnvelope;";

    public static final String CREATE_OUTBOUND_ENVELOPE_METHOD = "createOutboundEnvelope";
    public static final String CREATE_OUTBOUND_ENVELOPE_ARGUMENTS = "Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;";
    public static final String CREATE_OUTBOUND_ENVELOPE_RETURN = "Lakka/remote/artery/OutboundEnvelope;";
    public static final String CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR = "(" + CREATE_OUTBOUND_ENVELOPE_ARGUMENTS + ")" + CREATE_OUTBOUND_ENVELOPE_RETURN;
    /**
     * The around method keeps exactly the argument and return types of createOutboundEnvelope$1,
     * so the wrapper can stand in for the wrapped call without converting values.
     */
    public static final String AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD = "aroundCreateOutboundEnvelope$1" +  "(" + CREATE_OUTBOUND_ENVELOPE_ARGUMENTS + ")" + CREATE_OUTBOUND_ENVELOPE_RETURN;

    public static final String ENCODER = "akka/remote/artery/Encoder";
    /**
     * Anonymous stage classes are transformed, but the wrapper code is looked up under a separate
     * `$...Wrapper` name passed to MethodWrappingTransformer in preAkka2415.
     */
    public static final String ENCODER_STREAM_STAGE = "akka/remote/artery/Encoder$$anon$1";
    public static final String ARTERY_REMOTE_CONTEXT_CLASS = "akka/remote/instrument/ArteryRemoteContext";
    public static final String ARTERY_REMOTE_CONTEXT_OBJECT = "akka/remote/instrument/ArteryRemoteContext$";
    public static final String APPLY_AND_RENDER_METHOD = "applyAndRenderRemoteMessageSentMetadata(Lscala/collection/immutable/Vector;Lakka/remote/artery/OutboundEnvelope;Lakka/remote/artery/HeaderBuilder;)V";

    public static final String DESERIALIZER = "akka/remote/artery/Deserializer";
    public static final String DESERIALIZER_STREAM_STAGE = "akka/remote/artery/Deserializer$$anon$3";
    public static final String APPLY_INCOMING_INSTRUMENTS_METHOD = "applyIncomingInstruments(Lakka/remote/artery/InboundEnvelope;)V";

    public static final String MESSAGE_DISPATCHER = "akka/remote/artery/MessageDispatcher";
    public static final String DISPATCH_METHOD = "dispatch";

    public static final String HEADER_BUILDER = "akka/remote/artery/HeaderBuilder";
    public static final String HEADER_BUILDER_IMPL = "akka/remote/artery/HeaderBuilderImpl";
    public static final String ENVELOPE_BUFFER = "akka/remote/artery/EnvelopeBuffer";

    public static final String METADATA_MAP_PARSING = "akka/remote/artery/MetadataMapParsing$";
    public static final String APPLY_ALL_REMOTE_MESSAGE_RECEIVED_RAW_METHOD = "applyAllRemoteMessageReceivedRaw(Lscala/collection/immutable/Vector;Lakka/remote/artery/InboundEnvelope;Ljava/nio/ByteBuffer;)V";

    /**
     * Returns the builder with every transform queued; nothing is applied until the agent loads
     * the named classes.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, origData) -> {
        // The akka-remote jar can report a version that differs from the core version in origData.
        // When the two compare equal, origData is reused; otherwise data is reselected for the
        // remote version with the same Scala version, so every later version check follows
        // akka-remote.
        Version akkaRemoteVersion = AkkaManifestInfo.INSTANCE.getVersion("akka-remote", origData.getVersion());
        AkkaInstrumenterData data = akkaRemoteVersion.compareTo(origData.getVersion()) == 0 ? origData :
                AkkaInstrumenterData.selectFor(akkaRemoteVersion, origData.getScalaVersion());

        // Trait and Class resolve the JVM names Scala emits for traits and classes, which depend
        // on the Scala version rather than the Akka version.
        Version version = data.getScalaVersion();
        Trait outboundEnvelopeTrait = new Trait(version, OUTBOUND_ENVELOPE);
        Trait inboundEnvelopeTrait = new Trait(version, INBOUND_ENVELOPE);
        Class association = new Class(version, "akka/remote/artery/Association");
        Trait headerBuilderTrait = new Trait(version, HEADER_BUILDER);
        
        // The association is passed in because older Akka versions name the envelope factory
        // through its public-to-private mangled form.
        Map<String, String> methods = selectMethods(data, association);

        // Each envelope trait and HeaderBuilder gets abstract context accessors, and each concrete
        // Reusable class or HeaderBuilderImpl gets the backing field and implementations. The
        // Reusable envelopes also get clearContext() inserted before clear() returns, so that a
        // pooled envelope reused for the next message starts with no context from the previous
        // one.
        AgentBuilder.TransformerBuilder transformations = builder
                .transform(REMOTE_INSTRUMENTS_OBJECT, new MethodWrappingTransformer(data, REMOTE_INSTRUMENTS_OBJECT)
                        .wrap(methods.get(CREATE_METHOD))
                        .andThen(new ClassAddingTransformer(data, CINNAMON_ARTERY_REMOTE_INSTRUMENT)))

                .transform(outboundEnvelopeTrait.getTraitName(),
                        new ItemAddingTransformer(data, Collections.emptyList(), convert(CONTEXT_METHOD, SET_CONTEXT_METHOD)))

                .transform(REUSABLE_OUTBOUND_ENVELOPE, addPrivateContextFieldAndMethods(data, REUSABLE_OUTBOUND_ENVELOPE)
                        .andThen(new CodeInsertingTransformer(data, "clear()V", new BeforeReturnInsertionPoint(), REUSABLE_OUTBOUND_ENVELOPE, "clearContext()V"))
                        .andThen(new MethodWrappingTransformer(data, REUSABLE_OUTBOUND_ENVELOPE).wrap(COPY_METHOD)))

                .transform(inboundEnvelopeTrait.getTraitName(),
                        new ItemAddingTransformer(data, Collections.emptyList(), convert(CONTEXT_METHOD, SET_CONTEXT_METHOD)))

                .transform(REUSABLE_INBOUND_ENVELOPE, addPrivateContextFieldAndMethods(data, REUSABLE_INBOUND_ENVELOPE)
                        .andThen(new CodeInsertingTransformer(data, "clear()V", new BeforeReturnInsertionPoint(), REUSABLE_INBOUND_ENVELOPE, "clearContext()V")))

                .transform(association.getClassName(), new MethodWrappingTransformer(data, association.getClassName())
                        .wrap(methods.get(CREATE_OUTBOUND_ENVELOPE_METHOD), AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD))

                .transform(MESSAGE_DISPATCHER, new MethodWrappingTransformer(data, MESSAGE_DISPATCHER)
                        .wrap(methods.get(DISPATCH_METHOD)))

                .transform(headerBuilderTrait.getTraitName(),
                        new ItemAddingTransformer(data, Collections.emptyList(), convert(CONTEXT_METHOD, SET_CONTEXT_METHOD)))

                .transform(HEADER_BUILDER_IMPL, addPrivateContextFieldAndMethods(data, HEADER_BUILDER_IMPL))

                .transform(METADATA_MAP_PARSING, new MethodWrappingTransformer(data, METADATA_MAP_PARSING)
                        .wrap(APPLY_ALL_REMOTE_MESSAGE_RECEIVED_RAW_METHOD));

        // The comparison is inclusive: a version equal to AKKA_2414_VERSION takes the pre path,
        // and anything newer takes the post path.
        if (data.getVersion().compareTo(AKKA_2414_VERSION) <= 0)
            return preAkka2415(transformations, data, methods);
        else
            return postAkka2415(transformations, data, methods);
    };

    /**
     * Builds a map from a short method key to the full name-plus-descriptor string that the
     * wrapping transformers match in the loaded Akka classes.
     */
    public static Map<String, String> selectMethods(AkkaInstrumenterData data, Class association) {
        Map<String, String> methods = new HashMap<>();

        // These defaults hold for versions at or below AKKA_2414_VERSION, where `create` takes
        // only the actor system and `dispatch` takes the recipient, message, sender and address
        // separately.
        String create = "(Lakka/actor/ExtendedActorSystem;)Lscala/collection/immutable/Vector;";
        String dispatch = "(Lakka/actor/InternalActorRef;Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/actor/Address;)V";
        // Newer versions pass a LoggingAdapter to `create` and hand `dispatch` the whole
        // InboundEnvelope.
        if (data.getVersion().compareTo(AKKA_2414_VERSION) > 0) {
            create = "(Lakka/actor/ExtendedActorSystem;Lakka/event/LoggingAdapter;)Lscala/collection/immutable/Vector;";
            dispatch = "(Lakka/remote/artery/InboundEnvelope;)V";
        }

        // At or below AKKA_256_VERSION the factory name comes from the association's
        // public-to-private mapping. Later versions use the literal
        // "createOutboundEnvelope$1(Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;)Lakka/remote/artery/OutboundEnvelope;".
        if (data.getVersion().compareTo(AKKA_256_VERSION) <= 0) {
            methods.put(CREATE_OUTBOUND_ENVELOPE_METHOD, association.getPublicToPrivateMethod(CREATE_OUTBOUND_ENVELOPE_METHOD + "$1",
                    CREATE_OUTBOUND_ENVELOPE_ARGUMENTS, CREATE_OUTBOUND_ENVELOPE_RETURN));
        } else {
            methods.put(CREATE_OUTBOUND_ENVELOPE_METHOD, CREATE_OUTBOUND_ENVELOPE_METHOD + "$1" + CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR);
        }
        // For example, an older version maps "create" to
        // "create(Lakka/actor/ExtendedActorSystem;)Lscala/collection/immutable/Vector;".
        methods.put(CREATE_METHOD, CREATE_METHOD + create);
        methods.put(DISPATCH_METHOD, DISPATCH_METHOD + dispatch);
        return methods;
    }

    /**
     * Instruments the older pipeline, where metadata is rendered in the Encoder stage and applied
     * in the Deserializer stage rather than through RemoteInstruments.
     */
    public static AgentBuilder.TransformerBuilder preAkka2415(AgentBuilder.TransformerBuilder builder, AkkaInstrumenterData data, Map<String, String> methods) {
        // ArteryRemoteContext's class and companion object are added while Encoder is transformed.
        // EnvelopeBuffer gains Scala var fields for the instrumentation, a start time and a size.
        return builder
                .transform(ENCODER, new ClassAddingTransformer(data, ARTERY_REMOTE_CONTEXT_CLASS, ARTERY_REMOTE_CONTEXT_OBJECT))

                .transform(ENCODER_STREAM_STAGE, new MethodWrappingTransformer(data, ENCODER + "$ApplyAndRenderWrapper")
                        .wrap(APPLY_AND_RENDER_METHOD))

                .transform(ENVELOPE_BUFFER, addScalaVarFields(data, ENVELOPE_BUFFER, "cnmInstrumentation:Lcinnamon/instrument/akka/RemoteInstrumentation;", "cnmStartTime:J", "cnmSize:I"))

                .transform(DESERIALIZER_STREAM_STAGE, new MethodWrappingTransformer(data, DESERIALIZER + "$ApplyIncomingInstrumentsWrapper")
                        .wrap(APPLY_INCOMING_INSTRUMENTS_METHOD));
    }

    /**
     * Newer versions route per-instrument serialization and sent/received callbacks through
     * RemoteInstruments, so wrapping these four methods replaces the Encoder and Deserializer
     * hooks of the older path.
     */
    public static AgentBuilder.TransformerBuilder postAkka2415(AgentBuilder.TransformerBuilder builder, AkkaInstrumenterData data, Map<String, String> methods) {
        return builder
                .transform(REMOTE_INSTRUMENTS, new MethodWrappingTransformer(data, REMOTE_INSTRUMENTS)
                        .wrap("serializeInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/OutboundEnvelope;Ljava/nio/ByteBuffer;)V")
                        .wrap("deserializeInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/InboundEnvelope;Ljava/nio/ByteBuffer;)V")
                        .wrap("messageSentInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/OutboundEnvelope;IJ)V")
                        .wrap("messageReceivedInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/InboundEnvelope;IJ)V"));
    }

    /**
     * Adds a private `_context` field with Scala-style accessors `_context` and `_context_$eq`,
     * plus public context/setContext that implement the abstract methods added to the matching
     * trait.
     */
    public static ItemAddingTransformer addPrivateContextFieldAndMethods(AkkaInstrumenterData data, String traitOrClass) {
        return new ItemAddingTransformer(data, convert("_context"),
                convert("_context()Ljava/lang/Object;", "_context_$eq(Ljava/lang/Object;)V", "context()Ljava/lang/Object;", "setContext(Ljava/lang/Object;)V")
                , traitOrClass);
    }

    /**
     * Each entry must be "name:descriptor". An entry without a colon makes split[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static ItemAddingTransformer addScalaVarFields(AkkaInstrumenterData data, String target, String... fields) {
        int length = fields.length;
        String[] names = new String[length];
        // Two accessor descriptors per field, so the array is twice the field count. For
        // "cnmSize:I", slot i*2 is "cnmSize()I" and slot i*2+1 is "cnmSize_$eq(I)V".
        String[] descriptors = new String[length * 2];

        for (int i = 0; i < length; ++i) {
            String[] split = fields[i].split("[:]");
            names[i] = split[0];
            descriptors[i * 2] = split[0] + "()" + split[1];
            descriptors[i * 2 + 1] = split[0] + "_$eq(" + split[1] + ")V";
        }

        // Field names and accessor descriptors go in separate lists, in matching order, to a
        // single transformer for the target class.
        return new ItemAddingTransformer(data, convert(names), convert(descriptors), target);
    }
}
