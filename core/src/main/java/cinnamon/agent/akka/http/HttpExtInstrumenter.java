/*
 * Registers the core Akka HTTP server transformers. HttpExt gains final fields cnmInstrumentation
 * and cnmHasInstrumentation, set up by cnmInitializeInstrumentation. It also has tcpBind and a
 * version-dependent bind method wrapped, bindAndHandle and bindAndHandleAsync replaced with the
 * originals kept, and the HttpContext classes added. Http$ has prepareAttributes wrapped.
 * Http$IncomingConnection has handleWith replaced with its original kept, and
 * handleWithAsyncHandler replaced outright. selectVersions runs first so that descriptors which
 * changed across Akka HTTP releases match the detected version.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds HTTP instrumentation.
 */
public class HttpExtInstrumenter {

  private static final String HTTP_OBJECT = "akka/http/scaladsl/Http$";
  private static final String HTTP_EXT = "akka/http/scaladsl/HttpExt";
  /**
   * A key into the selectVersions map, not a descriptor. It holds the HttpExt constructor
   * parameter list.
   */
  private static final String HTTP_EXT_INIT_PARAMETERS = "http_ext_init_parameters";
  private static final String HTTP_CONTEXT = "akka/http/instrument/HttpContext";
  private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
  private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";
  /**
   * The has-instrumentation field name that AkkaHttpInstrumenter's filter uses as its check method
   * name.
   */
  private static final String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
  private static final String BOOLEAN_TYPE = "Z";
  private static final String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";
  private static final String METHOD_TCP_BIND = "tcpBind(Ljava/lang/String;ILakka/http/scaladsl/settings/ServerSettings;)Lakka/stream/scaladsl/Source;";
  
  /**
   * Also only a key into the selectVersions map. The real descriptor is either bind or bindImpl.
   */
  private static final String METHOD_BIND = "bind";
  private static final String METHOD_BIND_AND_HANDLE = "bindAndHandle(Lakka/stream/scaladsl/Flow;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
  private static final String METHOD_BIND_AND_HANDLE_ASYNC = "bindAndHandleAsync(Lscala/Function1;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;ILakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
  private static final String METHOD_PREPARE_ATTRIBUTES = "prepareAttributes(Lakka/http/scaladsl/settings/ServerSettings;Lakka/stream/scaladsl/Tcp$IncomingConnection;)Lakka/stream/Attributes;";
  private static final String HTTP_INCOMING_CONNECTION = "akka/http/scaladsl/Http$IncomingConnection";
  private static final String METHOD_HANDLE_WITH = "handleWith(Lakka/stream/scaladsl/Flow;Lakka/stream/Materializer;)Ljava/lang/Object;";
  private static final String METHOD_HANDLE_WITH_ASYNC_HANDLER = "handleWithAsyncHandler(Lscala/Function1;ILakka/stream/Materializer;)V";

  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> {
    // Example: 10.0.10 gets bind with a Materializer and Config plus ActorSystem. 10.0.11 gets
    // bindImpl but still ActorSystem. 10.1.0 gets bindImpl and ExtendedActorSystem.
    final Map<String, String> version = selectVersions(data);

    // Fields are added before any wrapping or replacement on HttpExt, which all run in one andThen
    // chain on that class.
    return builder
        .transform(HTTP_EXT,
            Helpers.addScalaFinalVars(data, HTTP_EXT, version.get(HTTP_EXT_INIT_PARAMETERS), INITIALIZE_INSTRUMENTATION,
            INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE)
      .andThen(new MethodWrappingTransformer(data, HTTP_EXT)
          .wrap(METHOD_TCP_BIND)
          .wrap(version.get(METHOD_BIND)))
      .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE))
      .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE_ASYNC))
      // Add the HTTP context classes
      .andThen(addHttpContextClasses(data))
    ).transform(HTTP_OBJECT,
      new MethodWrappingTransformer(data, HTTP_OBJECT)
          .wrap(METHOD_PREPARE_ATTRIBUTES)
    ).transform(HTTP_INCOMING_CONNECTION, Helpers.replaceMethodAndKeepOriginal(data, METHOD_HANDLE_WITH)
        .andThen(Helpers.replaceMethod(data, METHOD_HANDLE_WITH_ASYNC_HANDLER))
    );
  };

  // Add all classes starting with akka/http/instrument/HttpContext, which require GraphStageLogic from the
  // Akka Stream module.
  public static ClassAddingTransformer addHttpContextClasses(final ClassBytesLoader data) {
    // Collects every class in the data's jars whose name starts with the HttpContext prefix. The
    // whole list is handed over with one required class name.
    final List<String> classes = data.getClassesStartingWith(HTTP_CONTEXT);
    final List<String> requirements = Arrays.asList("akka/stream/stage/GraphStageLogic");
    return new ClassAddingTransformer(data, classes, requirements);
  }

  // Select slightly different versions of the instrumentation based on the Akka HTTP version
  public static Map<String, String> selectVersions(final AkkaHttpInstrumenter.AkkaHttpInstrumenterData data) {
    // A new map on each call, always holding exactly two keys: METHOD_BIND and
    // HTTP_EXT_INIT_PARAMETERS.
    final Map<String, String> versions = new HashMap<>();

    final String akkaHttpBindMethod;
    // Any version below 10.0.11 uses the bind signature that includes a Materializer. From 10.0.11
    // on, bindImpl without it is used.
    if (data.getVersion().compareTo(AkkaHttpVersions.AKKA_HTTP_10011_VERSION) < 0) {
      akkaHttpBindMethod = "bind(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lakka/stream/scaladsl/Source;";
    } else {
      akkaHttpBindMethod = "bindImpl(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;)Lakka/stream/scaladsl/Source;";
    }
    versions.put(METHOD_BIND, akkaHttpBindMethod);

    final String initHttpExtParams;
    // Below 10.1.0, the HttpExt constructor takes an ActorSystem. From 10.1.0 on, it takes an
    // ExtendedActorSystem.
    if (data.getVersion().compareTo(AkkaHttpVersions.AKKA_HTTP_10100_VERSION) < 0) {
      initHttpExtParams = "Lcom/typesafe/config/Config;Lakka/actor/ActorSystem;";
    } else {
      initHttpExtParams = "Lcom/typesafe/config/Config;Lakka/actor/ExtendedActorSystem;";
    }
    versions.put(HTTP_EXT_INIT_PARAMETERS, initHttpExtParams);

    return versions;
  }
}
