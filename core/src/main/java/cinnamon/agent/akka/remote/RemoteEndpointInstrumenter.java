/*
 * Configures bytecode transforms for Akka classic remoting: the two PDU codec classes receive
 * around-methods for message construction and decoding, EndpointWriter and EndpointReader have
 * their codec calls redirected to those around-methods and are then wrapped, and the message
 * serializer and default dispatcher are wrapped. The writer transform also adds the protocol,
 * protobuf and context classes named below. The instance lambda first re-resolves the Akka data
 * against the akka-remote version found in the manifest, then asks selectMethods for
 * version-specific descriptors, so each transform names a signature that exists in that version.
 * addSerializationTransformations adds the Artery serialization wraps only for a bounded version
 * range.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all necessary transformations for instrumenting the akka.remote endpoints, codecs,
 * serializer and message dispatcher.
 */
public class RemoteEndpointInstrumenter {

    private static final String AKKA_PDU_CODEC = "akka/remote/transport/AkkaPduCodec";
    private static final String INSTRUMENTED_AKKA_PDU_CODEC = "akka/remote/transport/InstrumentedAkkaPduCodec";

    private static final String AKKA_PDU_PROTOBUF_CODEC = "akka/remote/transport/AkkaPduProtobufCodec$";
    private static final String INSTRUMENTED_AKKA_PDU_PROTOBUF_CODEC = "akka/remote/transport/InstrumentedAkkaPduProtobufCodec";

    private static final String CONSTRUCT_MESSAGE = "constructMessage";
    private static final String AROUND_CONSTRUCT_MESSAGE = "aroundConstructMessage";

    /**
     * One descriptor is shared by decodeMessage and aroundDecodeMessage, so the redirected call
     * keeps identical argument and return types; unlike construct message, it is the same for
     * every supported version.
     */
    private static final String DECODE_MESSAGE_DESC = "(Lakka/util/ByteString;Lakka/remote/RemoteActorRefProvider;Lakka/actor/Address;)Lscala/Tuple2;";
    private static final String DECODE_MESSAGE = "decodeMessage" + DECODE_MESSAGE_DESC;
    private static final String AROUND_DECODE_MESSAGE = "aroundDecodeMessage" + DECODE_MESSAGE_DESC;

    private static final String ENDPOINT_WRITER = "akka/remote/EndpointWriter";
    private static final String INSTRUMENTED_ENDPOINT_WRITER = "akka/remote/InstrumentedEndpointWriter";
    /**
     * Carries the full descriptor because it serves both as the method whose codec calls are
     * changed and as the method that gets wrapped.
     */
    private static final String WRITE_SEND = "writeSend(Lakka/remote/EndpointManager$Send;)Z";

    private static final String PROTOCOL = "cinnamon/instrument/akka/remote/InstrumentationProtocol";
    /**
     * The $1 and $Name suffixes are the JVM names of nested and anonymous classes of
     * InstrumentationProtocol, and each must be listed for its class to be added.
     */
    private static final String PROTOCOL_1 = PROTOCOL + "$1";
    private static final String INSTRUMENTED_MESSAGE = PROTOCOL + "$InstrumentedMessage";
    private static final String INSTRUMENTED_MESSAGE_1 = INSTRUMENTED_MESSAGE + "$1";
    private static final String INSTRUMENTED_MESSAGE_BUILDER = INSTRUMENTED_MESSAGE + "$Builder";
    private static final String INSTRUMENTED_MESSAGE_OR_BUILDER = PROTOCOL + "$InstrumentedMessageOrBuilder";
    private static final String INSTRUMENTED_PROTOBUF_MESSAGE_CLASS = "cinnamon/instrument/akka/remote/InstrumentedMessageProtobuf";
    /**
     * The trailing $ names the Scala companion object class, separate from the class above without
     * it.
     */
    private static final String INSTRUMENTED_PROTOBUF_MESSAGE_OBJECT = "cinnamon/instrument/akka/remote/InstrumentedMessageProtobuf$";

    private static final String REMOTE_CONTEXT_CLASS = "akka/remote/instrument/RemoteContext";
    private static final String REMOTE_CONTEXT_OBJECT = "akka/remote/instrument/RemoteContext$";

    private static final String ENDPOINT_READER = "akka/remote/EndpointReader";
    private static final String INSTRUMENTED_ENDPOINT_READER = "akka/remote/InstrumentedEndpointReader";
    /**
     * The full JVM name, including the akka$remote$EndpointReader$$ prefix, must match exactly or
     * the method is not found.
     */
    private static final String TRY_DECODE_MESSAGE_AND_ACK = "akka$remote$EndpointReader$$tryDecodeMessageAndAck(Lakka/util/ByteString;)Lscala/Tuple2;";
    private static final String AROUND_TRY_DECODE_MESSAGE_AND_ACK = "aroundTryDecodeMessageAndAck(Lakka/util/ByteString;)Lscala/Tuple2;";

    private static final String MESSAGE_SERIALIZER = "akka/remote/MessageSerializer$";
    private static final String DESERIALIZE_DESC = "(Lakka/actor/ExtendedActorSystem;Lakka/remote/WireFormats$SerializedMessage;)Ljava/lang/Object;";
    private static final String DESERIALIZE = "deserialize" + DESERIALIZE_DESC;

    private static final String DEFAULT_MESSAGE_DISPATCHER = "akka/remote/DefaultMessageDispatcher";
    private static final String INSTRUMENTED_DEFAULT_MESSAGE_DISPATCHER = "akka/remote/InstrumentedDefaultMessageDispatcher";
    /**
     * A bare name; selectMethods appends the version-specific descriptor.
     */
    private static final String DISPATCH = "dispatch";

    /**
     * The two Artery methods are wrapped only inside the version window checked in
     * addSerializationTransformations.
     */
    private static final String SERIALIZE_FOR_ARTERY_METHOD = "serializeForArtery(Lakka/serialization/Serialization;Ljava/lang/Object;Lakka/remote/artery/HeaderBuilder;Lakka/remote/artery/EnvelopeBuffer;)V";
    private static final String DESERIALIZE_FOR_ARTERY_METHOD = "deserializeForArtery(Lakka/actor/ExtendedActorSystem;JLakka/serialization/Serialization;ILjava/lang/String;Lakka/remote/artery/EnvelopeBuffer;)Ljava/lang/Object;";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {

        // The manifest version of akka-remote takes precedence, with the incoming version as its
        // fallback.
        final Version version = AkkaManifestInfo.INSTANCE.getVersion("akka-remote", data.getVersion());
        // Data is rebuilt only when the versions differ, keeping the Scala version, so the
        // descriptors below follow the akka-remote version actually present.
        if (version.compareTo(data.getVersion()) != 0) {
            data = AkkaInstrumenterData.selectFor(version, data.getScalaVersion());
        }

        final Map<String, String> map = selectMethods(data);

        // Order matters: the codecs gain aroundConstructMessage and aroundDecodeMessage, and the
        // writer and reader then redirect their AkkaPduCodec calls to exactly those names and
        // descriptors. A descriptor mismatch between the added method and the redirected call
        // would leave a call to a method that does not exist.
        return builder
                .transform(AKKA_PDU_CODEC,
                        new ItemAddingTransformer(
                                data,
                                NameAndAccess.convert(),
                                NameAndAccess.convert(map.get(AROUND_CONSTRUCT_MESSAGE), AROUND_DECODE_MESSAGE),
                                INSTRUMENTED_AKKA_PDU_CODEC))
                .transform(AKKA_PDU_PROTOBUF_CODEC,
                        new ItemAddingTransformer(
                                data,
                                NameAndAccess.convert(),
                                NameAndAccess.convert(map.get(AROUND_CONSTRUCT_MESSAGE), AROUND_DECODE_MESSAGE),
                                INSTRUMENTED_AKKA_PDU_PROTOBUF_CODEC))
                .transform(ENDPOINT_WRITER,
                        new CallChangingTransformer(
                                WRITE_SEND,
                                AKKA_PDU_CODEC, map.get(CONSTRUCT_MESSAGE), map.get(AROUND_CONSTRUCT_MESSAGE))
                                //wraps akka.remote.EndpointWriter.writeSend(EndpointManager.Send send) method
                                .andThen(new MethodWrappingTransformer(data, INSTRUMENTED_ENDPOINT_WRITER)
                                        .wrap(WRITE_SEND))
                                //adds InstrumentationProtocol, InstrumentedMessageProtobuf and RemoteContext classes and inner classes
                                .andThen(new ClassAddingTransformer(data,
                                        INSTRUMENTED_MESSAGE_OR_BUILDER,
                                        INSTRUMENTED_MESSAGE_BUILDER,
                                        INSTRUMENTED_MESSAGE_1,
                                        INSTRUMENTED_MESSAGE,
                                        PROTOCOL_1,
                                        PROTOCOL,
                                        INSTRUMENTED_PROTOBUF_MESSAGE_CLASS,
                                        INSTRUMENTED_PROTOBUF_MESSAGE_OBJECT,
                                        REMOTE_CONTEXT_CLASS,
                                        REMOTE_CONTEXT_OBJECT)))
                .transform(ENDPOINT_READER,
                        new CallChangingTransformer(
                                TRY_DECODE_MESSAGE_AND_ACK,
                                AKKA_PDU_CODEC,
                                DECODE_MESSAGE,
                                AROUND_DECODE_MESSAGE)
                                .andThen(new MethodWrappingTransformer(data, INSTRUMENTED_ENDPOINT_READER)
                                        .wrap(TRY_DECODE_MESSAGE_AND_ACK, AROUND_TRY_DECODE_MESSAGE_AND_ACK)))
                .transform(MESSAGE_SERIALIZER, addSerializationTransformations(data, new MethodWrappingTransformer(data, MESSAGE_SERIALIZER)))
                .transform(DEFAULT_MESSAGE_DISPATCHER, new MethodWrappingTransformer(data, INSTRUMENTED_DEFAULT_MESSAGE_DISPATCHER)
                        .wrap(map.get(DISPATCH)));
    };

    /**
     * Selects correct akka.remote.transport.AkkaPduCodec class and akka.remote.DefaultMessageDispatcher method signatures.
     *
     * @param data base information AkkaVersion and ScalaVersion
     * @return selected
     */
    public static Map<String, String> selectMethods(AkkaInstrumenterData data) {


        // Keys are bare method names and values are name plus descriptor, so callers look up by
        // bare name.
        final Map<String, String> methods = new HashMap<>();

        // These defaults are used when the version is at or below AKKA_2410_VERSION.
        String constructMessageSig = "(Lakka/actor/Address;Lakka/actor/ActorRef;Lakka/remote/WireFormats$SerializedMessage;Lscala/Option;Lscala/Option;Lscala/Option;)Lakka/util/ByteString;";
        String dispatchSig = "(Lakka/actor/InternalActorRef;Lakka/actor/Address;Lakka/remote/WireFormats$SerializedMessage;Lscala/Option;)V";

        // The comparison is strict, so a version equal to AKKA_2410_VERSION keeps the defaults.
        // Newer versions take an ActorRef instead of an Option as the fourth constructMessage
        // parameter and as the last dispatch parameter.
        if (data.getVersion().compareTo(AkkaVersions.AKKA_2410_VERSION) > 0) {
            constructMessageSig = "(Lakka/actor/Address;Lakka/actor/ActorRef;Lakka/remote/WireFormats$SerializedMessage;Lakka/actor/ActorRef;Lscala/Option;Lscala/Option;)Lakka/util/ByteString;";
            dispatchSig = "(Lakka/actor/InternalActorRef;Lakka/actor/Address;Lakka/remote/WireFormats$SerializedMessage;Lakka/actor/ActorRef;)V";
        }

        methods.put(CONSTRUCT_MESSAGE, CONSTRUCT_MESSAGE + constructMessageSig);
        // The around-method reuses the constructMessage descriptor so that the call redirected in
        // writeSend stays type-compatible.
        methods.put(AROUND_CONSTRUCT_MESSAGE, AROUND_CONSTRUCT_MESSAGE + constructMessageSig);
        methods.put(DISPATCH, DISPATCH + dispatchSig);

        return methods;
    }

    /**
     * Applies every serializer wrap to the given transformer and returns the result, always
     * including deserialize.
     */
    public static MethodWrappingTransformer addSerializationTransformations(AkkaInstrumenterData data, MethodWrappingTransformer base) {

        // Each wrap's return value is carried forward rather than relying on base being changed in
        // place.
        MethodWrappingTransformer transformer = base.wrap(DESERIALIZE);

        // The lower bound is exclusive and the upper bound inclusive: AKKA_2410_VERSION gets only
        // deserialize, while AKKA_2414_VERSION and any version strictly between the two get all
        // three wraps.
        boolean isArteryEnabled = data.getVersion().compareTo(AkkaVersions.AKKA_2410_VERSION) > 0 && data.getVersion().compareTo(AkkaVersions.AKKA_2414_VERSION) <= 0;
        if (isArteryEnabled) {
            transformer = transformer.wrap(SERIALIZE_FOR_ARTERY_METHOD)
                    .wrap(DESERIALIZE_FOR_ARTERY_METHOD);
        }

        return transformer;
    }
}
