/*
 * Gives each boundary event its own context slot. cnmInitializeContext reports the event as
 * scheduled and keeps the returned context. aroundExecute passes that context to
 * boundaryEventStarted, runs the wrapped execute, then reports completion with the started
 * context. cnmInitializeContext has to run before aroundExecute, otherwise the started call
 * receives null.
 */
package akka.stream.impl.fusing;

import akka.stream.Materializer;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Its members are copied into each boundary event of an actor graph interpreter: the event is
 * reported when it is created, and while it executes.
 */
public abstract class ActorGraphInterpreter$InstrumentedSimpleBoundaryEvent implements ActorGraphInterpreter.SimpleBoundaryEvent {
    private Object cnmContext;

    public Object cnmContext() {
        return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
        cnmContext = context;
    }

    public void cnmInitializeContext() {
        Materializer materializer = shell().mat();
        // Without instrumentation the slot stays null; aroundExecute then skips reporting, since
        // it checks the same flag.
        if (materializer.cnmHasInstrumentation()) cnmContext = materializer.cnmInstrumentation().boundaryEventScheduled(logic(), this);
    }

    public void aroundExecute() {
        Materializer materializer = shell().mat();
        if (materializer.cnmHasInstrumentation()) {
            AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
            Object context = instrumentation.boundaryEventStarted(logic(), this, cnmContext);
            try {
                OriginalMethod.callVoid();
            } finally {
                // Runs in finally, so an execute that throws is still reported as completed, with
                // the context from boundaryEventStarted rather than the scheduled one.
                instrumentation.boundaryEventCompleted(logic(), this, context);
            }
        } else OriginalMethod.callVoid();
    }
}
