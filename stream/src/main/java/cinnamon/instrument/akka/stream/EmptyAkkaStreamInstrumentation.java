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
        // Returns the shared EMPTY_CONTEXT, never null, so whatever receives this context, such as
        // materializeCompleted, gets a non-null value.
        return EMPTY_CONTEXT;
    }

    @Override
    public void stageMaterialized(GraphStageLogic stage, String attributeName) { }

    @Override
    public void connectionMaterialized(GraphInterpreter.Connection connection) { }

    @Override
    public void inputBoundaryMaterialized(GraphStageLogic stage, String attributeName, Publisher<?> publisher) {
        // Boundary stages are reported through stageMaterialized, so a subclass that overrides
        // only stageMaterialized also sees input boundary stages; the publisher argument is
        // dropped.
        this.stageMaterialized(stage, attributeName);
    }

    @Override
    public void outputBoundaryMaterialized(GraphStageLogic stage, String attributeName, Publisher<?> subscriber) {
        // Same delegation as the input boundary; the publisher passed here is ignored and only the
        // stage and attribute name reach stageMaterialized.
        this.stageMaterialized(stage, attributeName);
    }

    @Override
    public void materializeCompleted(Object context) { }

    @Override
    public Object elementPulled(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object processPullStarted(GraphInterpreter.Connection connection, Object linkContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPullCompleted(GraphInterpreter.Connection connection, Object nodeContext) { }

    @Override
    public Object elementPushed(GraphInterpreter.Connection connection, Object linkContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object processPushStarted(GraphInterpreter.Connection connection, Object linkContext, Object element) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPushCompleted(GraphInterpreter.Connection connection, Object nodeContext) { }

    @Override
    public void elementGrabbed(GraphInterpreter.Connection connection, Object linkContext, Object element) { }

    @Override
    public Object boundaryEventScheduled(GraphStageLogic stage, Object nodeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object boundaryEventStarted(GraphStageLogic stage, Object nodeContext, Object event) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void boundaryEventCompleted(GraphStageLogic stage, Object nodeContext, Object event) { }

    @Override
    public Object bufferEnqueued(Object buffer) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void bufferDequeued(Object buffer, Object bufferContext) { }

    @Override
    public Object connectionCompleted(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object nodeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object nodeContext) { }

    @Override
    public void stageFailed(GraphStageLogic stage, Throwable cause) { }

    @Override
    public Object connectionFailed(GraphInterpreter.Connection connection, Throwable cause) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object nodeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable cause, Object nodeContext) { }

    @Override
    public Object connectionCanceled(GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Object nodeContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Object nodeContext) { }

    @Override
    public void stageFinalized(GraphStageLogic stage) { }
}
