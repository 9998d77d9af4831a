/*
 * Configures transforms for Remoting and for EndpointManager's Send class and its companion
 * object. Remoting's send body is replaced with the one from InstrumentedRemoting and quarantine
 * is wrapped; Send and its companion are replaced, and InstrumentedSend is added with the
 * companion. As in the endpoint instrumenter, data is first re-resolved to the akka-remote
 * manifest version, and sendMethods and quarantineMethods then choose version-specific
 * descriptors.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all necessary transformations for instrumenting akka.remote.Remoting and
 * akka.remote.EndpointManager.Send classes
 */
public class RemotingInstrumenter {

    private static final String REMOTING = "akka/remote/Remoting";
    private static final String INSTRUMENTED_REMOTING = "akka/remote/InstrumentedRemoting";
    /**
     * A bare name; sendMethods appends the descriptor.
     */
    private static final String SEND = "send";

    private static final String SEND_CLASS = "akka/remote/EndpointManager$Send";
    private static final String SEND_OBJECT = "akka/remote/EndpointManager$Send$";
    /**
     * A class nested inside the companion object, added rather than replaced.
     */
    private static final String INSTRUMENTED_SEND = "akka/remote/EndpointManager$Send$InstrumentedSend";

    /**
     * A bare name; quarantineMethods appends the descriptor.
     */
    private static final String QUARANTINE = "quarantine";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {

        // Descriptors must match the akka-remote version actually present, so its manifest version
        // overrides the incoming one when they differ.
        final Version version = AkkaManifestInfo.INSTANCE.getVersion("akka-remote", data.getVersion());
        if (version.compareTo(data.getVersion()) != 0) {
            data = AkkaInstrumenterData.selectFor(version, data.getScalaVersion());
        }

        final Map<String, String> sendMethods = sendMethods(data);
        final Map<String, String> quarantineMethods = quarantineMethods(data);

        // The same send name and descriptor are passed both as the target in Remoting and as the
        // source in InstrumentedRemoting, so both classes must declare send with the descriptor
        // chosen for this version.
        return builder
                .transform(REMOTING,
                        //Replaces the send method with the one from InstrumentedRemoting
                        new CodeInsertingTransformer(data,
                                sendMethods.get(SEND),
                                new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                INSTRUMENTED_REMOTING,
                                sendMethods.get(SEND))
                                //Wraps the quarantine method
                                .andThen(new MethodWrappingTransformer(data, INSTRUMENTED_REMOTING).wrap(quarantineMethods.get(QUARANTINE))
                                )
                )
                .transform(SEND_CLASS,
                        new ClassReplacingTransformer(data, SEND_CLASS)
                )
                .transform(SEND_OBJECT,
                        new ClassReplacingTransformer(data, SEND_OBJECT)
                                .andThen(
                                        //adds class akka/remote/EndpointManager$Send$InstrumentedSend
                                        new ClassAddingTransformer(
                                                data,
                                                Arrays.asList(INSTRUMENTED_SEND),
                                                Arrays.asList(SEND_CLASS)
                                        )
                                )
                );
    };

    /**
     * Selects correct akka.remote.Remoting send method signature.
     *
     * @param data base information AkkaVersion and ScalaVersion
     * @return selected
     */
    public static Map<String, String> sendMethods(AkkaInstrumenterData data) {

        final Map<String, String> methods = new HashMap<>();
        // This default is used when the version is at or below AKKA_2410_VERSION.
        String sendSig = "(Ljava/lang/Object;Lscala/Option;Lakka/remote/RemoteActorRef;)V";

        // Strictly newer versions pass the sender as an ActorRef instead of an Option.
        if (data.getVersion().compareTo(AkkaVersions.AKKA_2410_VERSION) > 0) {
            sendSig = "(Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;)V";
        }

        methods.put(SEND, SEND + sendSig);
        return methods;
    }

    /**
     * Selects correct akka.remote.Remoting quarantine method signature.
     *
     * @param data base information AkkaVersion and ScalaVersion
     * @return selected
     */
    public static Map<String, String> quarantineMethods(AkkaInstrumenterData data) {

        final Map<String, String> methods = new HashMap<>();
        // This default is used when the version is at or below AKKA_2410_VERSION.
        String quatantineSig = "(Lakka/actor/Address;Lscala/Option;)V";

        if (data.getVersion().compareTo(AkkaVersions.AKKA_2410_VERSION) > 0) {
            // Strictly newer versions add a trailing String parameter.
            quatantineSig = "(Lakka/actor/Address;Lscala/Option;Ljava/lang/String;)V";
        }

        // The bare name maps to name plus descriptor, ready for MethodWrappingTransformer.wrap.
        methods.put(QUARANTINE, QUARANTINE + quatantineSig);
        return methods;
    }
}
