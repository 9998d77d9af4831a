package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Puts the server request/response instrumentation on top of each server layer built while an
 * instrumented HttpExt binds.
 */
public class HttpServerBluePrintInstrumenter {

  private static final String HTTP_SERVER_BLUE_PRINT = "akka/http/impl/engine/server/HttpServerBluePrint$";
  private static final String METHOD_APPLY = "apply(Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Z)Lakka/stream/scaladsl/BidiFlow;";

  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
      .transform(HTTP_SERVER_BLUE_PRINT, new MethodWrappingTransformer(data, HTTP_SERVER_BLUE_PRINT).wrap(METHOD_APPLY));
}
