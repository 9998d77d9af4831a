package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * The elements that arrive at an async boundary wait in its own input buffer; they are reported as
 * buffered there, each with the context of its arrival.
 */
public class BatchingActorInputBoundaryInstrumenter {
  private static final String BATCHING_ACTOR_INPUT_BOUNDARY =
    "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary";
  private static final String INSTRUMENTED_BATCHING_ACTOR_INPUT_BOUNDARY =
    "akka/stream/impl/fusing/ActorGraphInterpreter$InstrumentedBatchingActorInputBoundary";
  private static final String INIT_PARAMS =
    "ILakka/stream/impl/fusing/GraphInterpreterShell;Lorg/reactivestreams/Publisher;Ljava/lang/String;";

  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
    .transform(BATCHING_ACTOR_INPUT_BOUNDARY,
      Helpers.addScalaFinalVars(data, INSTRUMENTED_BATCHING_ACTOR_INPUT_BOUNDARY, INIT_PARAMS, "cnmInitializeBuffer()V",
        "cnmBufferContexts", "[Ljava/lang/Object;")
        .andThen(Helpers.wrapMethods(data, INSTRUMENTED_BATCHING_ACTOR_INPUT_BOUNDARY, "onNext(Ljava/lang/Object;)V", "dequeue()Ljava/lang/Object;")));
}
