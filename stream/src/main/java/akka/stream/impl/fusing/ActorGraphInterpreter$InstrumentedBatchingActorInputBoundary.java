package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.agent.api.OriginalMethod;

/**
 * Its members are copied into ActorGraphInterpreter.BatchingActorInputBoundary: the elements that
 * an async boundary holds in its input buffer are reported as buffered, each with its own
 * context. The private members are declared for the wrappers; the real ones are used.
 */
public abstract class ActorGraphInterpreter$InstrumentedBatchingActorInputBoundary extends GraphStageLogic {
    private int size;
    private Object[] cnmBufferContexts;

    private int inputBufferElements() {
        return 0;
    }

    private int nextInputElementCursor() {
        return 0;
    }

    private boolean upstreamCompleted() {
        return false;
    }

    private int IndexMask() {
        return 0;
    }

    public Object[] cnmBufferContexts() {
        return cnmBufferContexts;
    }

    public void cnmBufferContexts_$eq(Object[] contexts) {
        cnmBufferContexts = contexts;
    }

    /**
     * Inlined into the constructor: one context slot for each slot of the input buffer.
     */
    public void cnmInitializeBuffer() {
        cnmBufferContexts = new Object[size];
    }

    /**
     * The context is stored before the original, which may take the element out at once.
     */
    public void aroundOnNext(Object elem) {
        Materializer materializer = interpreter().materializer();
        if (materializer.cnmHasInstrumentation() && !upstreamCompleted()) {
            cnmBufferContexts[(nextInputElementCursor() + inputBufferElements()) & IndexMask()] =
                materializer.cnmInstrumentation().bufferEnqueued(elem);
        }
        OriginalMethod.callVoid();
    }

    public Object aroundDequeue() {
        int cursor = nextInputElementCursor();
        Object elem = OriginalMethod.call();
        Object context = cnmBufferContexts[cursor];
        cnmBufferContexts[cursor] = null;
        Materializer materializer = interpreter().materializer();
        if (materializer.cnmHasInstrumentation()) materializer.cnmInstrumentation().bufferDequeued(elem, context);
        return elem;
    }
}
