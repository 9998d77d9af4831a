/*
 * Builds the transformers that instrument the Play WS AHC clients under both the play/libs and
 * play/api/libs paths. Both AhcWSClient classes gain a getInstrumentation method. Both
 * StandaloneAhcWSClient classes get the helper and impl classes injected, plus three members: an
 * instrumentation object, a client context and a closed flag. They also get a constructor hook
 * that calls clientCreated with the async client and materializer, a wrapped close and a replaced
 * execute. The two standalone chains differ in how members are added: plain fields for the
 * play/libs class, Scala vars for the play/api/libs class.
 */
package cinnamon.agent.play.libs.ws.ahc;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

import java.util.Collections;

public class AhcWSClientInstrumenter {

    private final static String J_AHC_WS_CLIENT
            = "play/libs/ws/ahc/AhcWSClient";
    private final static String S_AHC_WS_CLIENT
            = "play/api/libs/ws/ahc/AhcWSClient";

    private final static String J_STANDALONE_AHC_WS_CLIENT
            = "play/libs/ws/ahc/StandaloneAhcWSClient";
    private final static String S_STANDALONE_AHC_WS_CLIENT
            = "play/api/libs/ws/ahc/StandaloneAhcWSClient";

    // Fields and methods added to the Java and Scala WS clients
    private final static String CNM_INSTRUMENTATION_FIELD = "cnmInstrumentation";
    /**
     * JVM descriptor used both as the added field's type and as getInstrumentation's return type,
     * so the two always match.
     */
    private final static String CNM_INSTRUMENTATION_TYPE = "Lcinnamon/instrument/play/ws/PlayWSInstrumentation;";

    private final static String GET_INSTRUMENTATION_METHOD
            = "getInstrumentation()" + CNM_INSTRUMENTATION_TYPE;

    private final static String CLIENT_CONTEXT_FIELD = "clientContext";
    private final static String OBJECT_TYPE = "Ljava/lang/Object;";

    private final static String CLOSED_FIELD = "_closed";
    /**
     * JVM descriptor for boolean, the type of the added _closed flag.
     */
    private final static String BOOLEAN_TYPE = "Z";

    // Init parameters for StandaloneAhcWSClient
    private final static String INIT_PARAMETERS
            = "Lplay/shaded/ahc/org/asynchttpclient/AsyncHttpClient;Lakka/stream/Materializer;";
    /**
     * INIT_PARAMETERS appears both as the constructor parameter list given to insertInitialization
     * and inside this descriptor. A change to one therefore changes both, e.g. (AsyncHttpClient,
     * Materializer)V.
     */
    private final static String CLIENT_CREATED_METHOD
            = "clientCreated" + "(" + INIT_PARAMETERS + ")V";

    // Method signatures for Java and Scala
    private final static String J_EXECUTE_METHOD
            = "execute(Lplay/shaded/ahc/org/asynchttpclient/Request;)Ljava/util/concurrent/CompletionStage;";
    /**
     * Same name and argument as the play/libs variant but returning scala.concurrent.Future
     * instead of CompletionStage, so each client class gets the descriptor matching its own
     * execute.
     */
    private final static String S_EXECUTE_METHOD
            = "execute(Lplay/shaded/ahc/org/asynchttpclient/Request;)Lscala/concurrent/Future;";
    private final static String CLOSE_METHOD
            = "close()V";

    /**
     * Within each standalone chain, the andThen steps run in written order: classes are injected,
     * members added, the constructor hooked, close wrapped and execute replaced. The shared
     * constants keep the names and types consistent across both clients.
     */
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data)
            // AhcWSClient (both Java and Scala)
            -> builder
                    .transform(J_AHC_WS_CLIENT, Helpers.addMethod(data,
                                    GET_INSTRUMENTATION_METHOD))
                    .transform(S_AHC_WS_CLIENT, Helpers.addMethod(data,
                                    GET_INSTRUMENTATION_METHOD))

                    // Java StandaloneAhcWSClient
                    .transform(J_STANDALONE_AHC_WS_CLIENT, classAdder(data)
                            .andThen(new ItemAddingTransformer(data, Helpers.fields(
                                                    0,
                                                    CNM_INSTRUMENTATION_FIELD, CNM_INSTRUMENTATION_TYPE,
                                                    CLIENT_CONTEXT_FIELD, OBJECT_TYPE,
                                                    CLOSED_FIELD, BOOLEAN_TYPE),
                                            Collections.emptyList()))
                            .andThen(Helpers.insertInitialization(data,
                                            J_STANDALONE_AHC_WS_CLIENT,
                                            INIT_PARAMETERS, CLIENT_CREATED_METHOD))
                            .andThen(new MethodWrappingTransformer(data, J_STANDALONE_AHC_WS_CLIENT)
                                    .wrap(CLOSE_METHOD))
                            .andThen(Helpers.replaceMethod(data, J_EXECUTE_METHOD)))

                    // Scala StandaloneAhcWSClient
                    .transform(S_STANDALONE_AHC_WS_CLIENT, classAdder(data)
                            .andThen(Helpers.addScalaVars(data, S_STANDALONE_AHC_WS_CLIENT,
                                            CNM_INSTRUMENTATION_FIELD, CNM_INSTRUMENTATION_TYPE,
                                            CLIENT_CONTEXT_FIELD, OBJECT_TYPE,
                                            CLOSED_FIELD, BOOLEAN_TYPE))
                            .andThen(Helpers.insertInitialization(data,
                                            S_STANDALONE_AHC_WS_CLIENT,
                                            INIT_PARAMETERS, CLIENT_CREATED_METHOD))
                            .andThen(new MethodWrappingTransformer(data, S_STANDALONE_AHC_WS_CLIENT)
                                    .wrap(CLOSE_METHOD))
                            .andThen(Helpers.replaceMethod(data, S_EXECUTE_METHOD)));

    /**
     * Called once per standalone client, so each transform gets its own ClassAddingTransformer
     * with the same class list.
     */
    private static AgentBuilder.Transformer classAdder(final PlayInstrumenterData data) {
        // data is a ClassBytesLoader over the jars chosen by selectFor, and it is passed with the
        // class names. The list holds impl classes for both API paths, so either client's
        // transform injects the full set.
        return new ClassAddingTransformer(data,
                // cinnamon/instrument
                "cinnamon/instrument/play/ws/Uri",
                "cinnamon/instrument/play/ws/HttpResponse",
                "cinnamon/instrument/play/ws/HttpRequest",
                "cinnamon/instrument/play/ws/PlayWSInstrumentation",
                "cinnamon/instrument/play/ws/PlayWSInstrumentation$DisabledException",
                "cinnamon/instrument/play/ws/EmptyPlayWSInstrumentation",
                "cinnamon/instrument/play/ws/NoPlayWSInstrumentation",
                "cinnamon/instrument/play/ws/PlayWSEnsemble",
                // play/libs/ws/ahc
                "play/libs/ws/ahc/common/InstrumentedAhcWSClient",
                // play/libs/ws/ahc/impl
                "play/libs/ws/ahc/impl/UriImpl",
                "play/libs/ws/ahc/impl/HttpResponseImpl",
                "play/libs/ws/ahc/impl/HttpResponseImpl$EmptyIterator",
                "play/libs/ws/ahc/impl/HttpRequestImpl",
                "play/libs/ws/ahc/impl/AsyncCompletionHandlerImpl",
                // play/api/libs/ws/ahc/impl
                "play/api/libs/ws/ahc/impl/AsyncCompletionHandlerImpl");
    }

}
