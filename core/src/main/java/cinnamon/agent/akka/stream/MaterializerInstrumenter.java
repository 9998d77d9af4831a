package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Every materializer gets the stream instrumentation of its actor system when it is created. The
 * accessor cnmHasInstrumentation is also the mark of an instrumented Akka Streams.
 */
public class MaterializerInstrumenter {
  private static final String MATERIALIZER = "akka/stream/Materializer";

  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
    .transform(MATERIALIZER,
      Helpers.addScalaFinalVarsNoArgsInit(data, MATERIALIZER, "cnmInitializeInstrumentation()V",
        "cnmInstrumentation", "Lcinnamon/instrument/akka/stream/AkkaStreamInstrumentation;", "cnmHasInstrumentation", "Z"));
}
