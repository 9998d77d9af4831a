package cinnamon.agent.play.core.server;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

/**
 * Names the server endpoint of each request that Play's Akka HTTP server handles after its route:
 * the library's executeHandler becomes executeHandler$$original, the marker that PlayInstrumenter
 * checks, behind one that sets the name first.
 */
public class AkkaHttpServerInstrumenter {

    private static final String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";
    private static final String EXECUTE_HANDLER_METHOD = "executeHandler(Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";

    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder
            .transform(AKKA_HTTP_SERVER, Helpers.replaceMethodAndKeepOriginal(data, AKKA_HTTP_SERVER,
                    name -> name + "$$original", EXECUTE_HANDLER_METHOD));
}
