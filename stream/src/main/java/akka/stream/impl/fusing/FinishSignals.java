/*
 * Runs a stage handler's finish or failure callback on a connection. When the current
 * interpreter's materializer has instrumentation, it reports a started event before the callback
 * and a completed event after it. Otherwise it calls the handler directly.
 */
package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.InHandler;
import akka.stream.stage.OutHandler;

/**
 * INTERNAL API
 *
 * Invokes the finish and failure callbacks of {@link OutHandler} and {@link InHandler},
 * reporting them to the materializer's instrumentation when it has one.
 */
public class FinishSignals
{
    public static void downstreamFinish(OutHandler h, GraphInterpreter.Connection cn) throws Exception {
        Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            // The value returned by the started event is passed unchanged to the matching
            // completed event, so the two reports can be paired.
            Object userState = mat.cnmInstrumentation().onDownstreamFinishStarted(cn, cn.cnmCancelContext());
            try {
                // Because the completed event sits in a finally block, it is reported even if the
                // handler throws, and the handler's exception still reaches the caller.
                h.onDownstreamFinish();
            } finally {
                mat.cnmInstrumentation().onDownstreamFinishCompleted(cn, userState);
            }
        } else
            h.onDownstreamFinish();
    }

    public static void upstreamFinish(InHandler h, GraphInterpreter.Connection cn) throws Exception {
        Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            Object userState = mat.cnmInstrumentation().onUpstreamFinishStarted(cn, cn.cnmCompleteContext());
            try {
                h.onUpstreamFinish();
            } finally {
                mat.cnmInstrumentation().onUpstreamFinishCompleted(cn, userState);
            }
        } else
            h.onUpstreamFinish();
    }

    public static void upstreamFailure(InHandler h, Throwable ex, GraphInterpreter.Connection cn) throws Exception {
        Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            // The failure cause goes to both events as well as to the handler.
            Object userState = mat.cnmInstrumentation().onUpstreamFailureStarted(cn, ex, cn.cnmFailContext());
            try {
                h.onUpstreamFailure(ex);
            } finally {
                mat.cnmInstrumentation().onUpstreamFailureCompleted(cn, ex, userState);
            }
        } else
            h.onUpstreamFailure(ex);
    }

    /**
     * This reads the materializer anew from the current interpreter on each call; nothing is
     * cached.
     */
    public static Materializer currentMaterializer() {
        return GraphInterpreter$.MODULE$.currentInterpreter().materializer();
    }
}
