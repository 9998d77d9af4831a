/*
 * Rewrites PoolInterfaceActor in three chained steps. It adds the final vars cnmInstrumentation
 * and cnmPoolContext, which are set through cnmInitializeContext. That method is given the
 * PoolGateway, and the constructor parameters it goes with are a PoolGateway then a Materializer.
 * It then inserts a call to cnmPoolStopped before each return of postStop, and wraps
 * dispatchRequest.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Reports the start and stop of a client host connection pool, and lets the instrumentation see
 * and modify each request that the pool dispatches. PoolInterfaceActor exists up to Akka HTTP 10.1.9.
 */
public class PoolInterfaceActorInstrumenter {

  private static final String POOL_INTERFACE_ACTOR = "akka/http/impl/engine/client/PoolInterfaceActor";
  private static final String INIT_PARAMETERS = "Lakka/http/impl/engine/client/PoolGateway;Lakka/stream/Materializer;";
  private static final String INITIALIZE_CONTEXT = "cnmInitializeContext(Lakka/http/impl/engine/client/PoolGateway;)V";
  /**
   * dispatchRequest takes a single PoolRequest, the nested PoolInterfaceActor$PoolRequest class.
   */
  private static final String METHOD_DISPATCH_REQUEST = "dispatchRequest(Lakka/http/impl/engine/client/PoolInterfaceActor$PoolRequest;)V";

  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
      .transform(POOL_INTERFACE_ACTOR,
          Helpers.addScalaFinalVars(data, POOL_INTERFACE_ACTOR, INIT_PARAMETERS, INITIALIZE_CONTEXT,
              "cnmInstrumentation", "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;", "cnmPoolContext", "Ljava/lang/Object;")
              .andThen(new CodeInsertingTransformer(data, "postStop()V", new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                  POOL_INTERFACE_ACTOR, "cnmPoolStopped()V"))
              .andThen(new MethodWrappingTransformer(data, POOL_INTERFACE_ACTOR).wrap(METHOD_DISPATCH_REQUEST)));
}
