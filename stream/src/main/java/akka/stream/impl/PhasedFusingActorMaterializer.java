/*
 * Wraps materialization. When the materializer has instrumentation, materializeStarted receives
 * the graph and attributes before the wrapped body runs, and its context is passed to
 * materializeCompleted afterwards. Without instrumentation the body runs with nothing reported.
 */
package akka.stream.impl;

import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.Materializer;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Same-name copy of PhasedFusingActorMaterializer, read as bytes only: its wrapper reports each
 * graph materialized.
 */
public abstract class PhasedFusingActorMaterializer extends Materializer {

    public Object aroundMaterialize(Graph<ClosedShape, ?> graph, Attributes attributes, Phase<?> defaultPhase,
                                    scala.collection.immutable.Map<?, ?> phases) {
        if (cnmHasInstrumentation()) {
            AkkaStreamInstrumentation instrumentation = cnmInstrumentation();
            Object context = instrumentation.materializeStarted(graph, attributes);
            try {
                return OriginalMethod.call();
            } finally {
                // Runs in finally, so completion is reported even when materialization throws, and
                // every reported start gets a matching completion.
                instrumentation.materializeCompleted(context);
            }
        }
        return OriginalMethod.call();
    }
}
