/*
 * Transforms the Buffer$ companion object: apply(int, Materializer) is replaced with the original
 * kept, and InstrumentedBuffer and its Element class are added in the same transformation, with
 * the two steps joined by andThen.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class BufferInstrumenter {
  private static final String BUFFER_OBJECT = "akka/stream/impl/Buffer$";
  private static final String APPLY = "apply(ILakka/stream/Materializer;)Lakka/stream/impl/Buffer;";

  private static final String INSTRUMENTED_BUFFER = "akka/stream/impl/InstrumentedBuffer";

  private static final String INSTRUMENTED_BUFFER_ELEMENT =
      "akka/stream/impl/InstrumentedBuffer$Element";

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance =
      (builder, data) ->
          builder.transform(
              BUFFER_OBJECT,
              Helpers.replaceMethodAndKeepOriginal(data, APPLY)
                  .andThen(
                      Helpers.addClasses(data, INSTRUMENTED_BUFFER, INSTRUMENTED_BUFFER_ELEMENT)));
}
