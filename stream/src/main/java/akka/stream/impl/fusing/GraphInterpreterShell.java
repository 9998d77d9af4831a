package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.impl.ExtendedActorMaterializer;
import akka.stream.stage.GraphStageLogic;

/**
 * Compile-time copy of GraphInterpreterShell, holding the same-name copy of its AsyncInput.
 */
public abstract class GraphInterpreterShell {

    public abstract ExtendedActorMaterializer mat();

    /**
     * Same-name copy of GraphInterpreterShell.AsyncInput, read as bytes only: an asynchronous
     * callback into a stage is reported when it is scheduled, and while the interpreter runs it.
     */
    public static final class AsyncInput {
        private Object cnmContext;
        private Object cnmStartedContext;

        public GraphInterpreterShell shell() {
            return null;
        }

        public GraphStageLogic logic() {
            return null;
        }

        public Object evt() {
            return null;
        }

        public Object cnmContext() {
            return cnmContext;
        }

        public void cnmContext_$eq(Object context) {
            cnmContext = context;
        }

        public Object cnmStartedContext() {
            return cnmStartedContext;
        }

        public void cnmStartedContext_$eq(Object context) {
            cnmStartedContext = context;
        }

        /**
         * Inlined into the constructor, which runs on the thread that invokes the callback.
         */
        public void cnmInitializeContext() {
            Materializer materializer = shell().mat();
            if (materializer.cnmHasInstrumentation()) cnmContext = materializer.cnmInstrumentation().boundaryEventScheduled(logic(), evt());
        }

        public void beforeRunAsyncInput() {
            Materializer materializer = shell().mat();
            if (materializer.cnmHasInstrumentation()) {
                cnmStartedContext = materializer.cnmInstrumentation().boundaryEventStarted(logic(), evt(), cnmContext);
            }
        }

        public void afterRunAsyncInput() {
            Materializer materializer = shell().mat();
            if (materializer.cnmHasInstrumentation()) materializer.cnmInstrumentation().boundaryEventCompleted(logic(), evt(), cnmStartedContext);
        }
}
}
