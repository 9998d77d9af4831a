/*
 * Gives every callback of the stream instrumentation a default body, so a concrete tracker can
 * extend this class and override only a few events. Many hooks come as Started/Completed pairs:
 * the Started side returns an Object, and the Completed side takes a context parameter. A subclass
 * that needs a real context in a Completed hook must also override the matching Started hook,
 * because every default here returns EMPTY_CONTEXT. Both boundary materialization hooks forward to
 * stageMaterialized, which makes that method the one place to observe every materialized stage.
 */
package cinnamon.instrument.akka.stream;

import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import org.reactivestreams.Publisher;

/**
 * No-op base for the instrumentation callbacks: every hook that returns a context returns
 * EMPTY_CONTEXT and every void hook does nothing, so a subclass overrides only the events it
 * tracks.
 */
public abstract class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {
    @Override
    public Object materializeStarted(Graph<ClosedShape, ?> runnableGraph, Attributes initialAttributes) {
        // Returns EMPTY_CONTEXT, which is null, so materializeCompleted receives null.
        return EMPTY_CONTEXT;
    }

    /**
     * Overriding this also captures input and output boundary stages, since both boundary hooks
     * below call it; a subclass that overrides those boundary hooks without calling this loses
     * that forwarding.
     */
    @Override
    public void stageMaterialized(GraphStageLogic stage, String stageName) { }

    @Override
    public void connectionMaterialized(GraphInterpreter.Connection connection) { }

    @Override
    public void inputBoundaryMaterialized(GraphStageLogic stage, String stageName, Publisher<?> boundary) {
        // Boundary stages are reported through stageMaterialized, so a subclass that overrides
        // only stageMaterialized also sees input boundary stages; the boundary argument is
        // dropped.
        this.stageMaterialized(stage, stageName);
    }

    @Override
    public void outputBoundaryMaterialized(GraphStageLogic stage, String stageName, Publisher<?> boundary) {
        // Same delegation as the input boundary; the boundary passed here is ignored and only the
        // stage and its name reach stageMaterialized.
        this.stageMaterialized(stage, stageName);
    }

    @Override
    public void materializeCompleted(Object context) { }

    @Override
    public Object elementPulled(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    /**
     * Ignores channelContext and returns EMPTY_CONTEXT. Since processPullCompleted has an empty
     * body, overriding only one of this pair leaves the other side doing nothing with the context.
     */
    @Override
    public Object processPullStarted(GraphInterpreter.Connection connection, Object channelContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPullCompleted(GraphInterpreter.Connection connection, Object context) { }

    @Override
    public Object elementPushed(GraphInterpreter.Connection connection, Object elem) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object processPushStarted(GraphInterpreter.Connection connection, Object elem, Object channelContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPushCompleted(GraphInterpreter.Connection connection, Object context) { }

    /**
     * Receives both the event and a context and uses neither; override this to record grabs.
     */
    @Override
    public void elementGrabbed(GraphInterpreter.Connection connection, Object event, Object context) { }

    @Override
    public Object boundaryEventScheduled(GraphStageLogic stage, Object event) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object boundaryEventStarted(GraphStageLogic stage, Object event, Object context) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void boundaryEventCompleted(GraphStageLogic stage, Object event, Object context) { }

    /**
     * The buffer hooks take only the element, with no connection or stage, so a subclass cannot
     * tell from the arguments which buffer was touched.
     */
    @Override
    public Object bufferEnqueued(Object elem) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void bufferDequeued(Object elem, Object enqueueContext) { }

    @Override
    public Object connectionCompleted(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext) { }

    /**
     * Unlike connectionFailed below, which returns a context, stageFailed returns nothing, so
     * failure handling that needs a per-connection value has to hook connectionFailed.
     */
    @Override
    public void stageFailed(GraphStageLogic stage, Throwable cause) { }

    @Override
    public Object connectionFailed(GraphInterpreter.Connection connection, Throwable cause) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object closeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable cause, Object closeContext) { }

    /**
     * Cancellation mirrors completion and failure: this hook and onDownstreamFinishStarted return
     * EMPTY_CONTEXT, and onDownstreamFinishCompleted ignores its closeContext.
     */
    @Override
    public Object connectionCanceled(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext) { }

    /**
     * Empty body, so no per-stage cleanup runs unless a subclass overrides this last hook.
     */
    @Override
    public void stageFinalized(GraphStageLogic stage) { }
}
