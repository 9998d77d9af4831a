package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Reports each client request as it enters its host connection pool, and its response.
 */
public class PoolGatewayInstrumenter {

  private static final String POOL_GATEWAY = "akka/http/impl/engine/client/PoolGateway";
  private static final String METHOD_APPLY = "apply(Lakka/http/scaladsl/model/HttpRequest;)Lscala/concurrent/Future;";

  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
      .transform(POOL_GATEWAY, new MethodWrappingTransformer(data, POOL_GATEWAY).wrap(METHOD_APPLY));
}
