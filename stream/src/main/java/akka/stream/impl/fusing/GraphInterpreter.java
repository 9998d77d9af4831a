/*
 * Connection carries per-connection slots. The stage-side hooks in GraphStageLogic fill the pull
 * and push slots, and aroundProcessPull and aroundProcessPush read them back, linking the
 * interpreter's handling of an event to the stage call that caused it. Complete, fail and cancel
 * store their context on the connection before the wrapped body runs. Stage finalization is
 * reported after its body, even if that body throws. Each hook first asks the materializer whether
 * instrumentation is present; if not, it runs the body and reports nothing.
 */
package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Same-name copy of GraphInterpreter, read as bytes only: wrappers that report how the interpreter
 * processes pulls and pushes, completes, fails and cancels connections, and finalizes stages.
 */
public abstract class GraphInterpreter {

    /**
     * Every hook here reads the instrumentation flag through this materializer on each call rather
     * than caching it.
     */
    public abstract Materializer materializer();

    /**
     * Same-name copy of GraphInterpreter.Connection: a metadata slot and the contexts of the
     * connection's latest pull, push, completion, failure and cancellation.
     */
    public static final class Connection {
        /**
         * Read and written by ConnectionMetadata's attachTo, extractFrom and removeFrom.
         */
        Object cnmMetadata;
        /**
         * Set by GraphStageLogic.aroundPull after the pull, and read by aroundProcessPull. A later
         * pull on the same connection overwrites it.
         */
        Object cnmPullContext;
        /**
         * Set by GraphStageLogic.aroundPush before the push, and read both by aroundProcessPush
         * and by GraphStageLogic.aroundGrab on the receiving side.
         */
        Object cnmPushContext;
        /**
         * Filled by aroundComplete, aroundFail and aroundCancel respectively, before the wrapped
         * body of each runs.
         */
        Object cnmCompleteContext;
        Object cnmFailContext;
        Object cnmCancelContext;

        public Object slot() {
            return null;
        }

        public GraphStageLogic inOwner() {
            return null;
        }

        public GraphStageLogic outOwner() {
            return null;
        }

        public Object cnmMetadata() {
            return cnmMetadata;
        }

        public void cnmMetadata_$eq(Object metadata) {
            cnmMetadata = metadata;
        }

        public Object cnmPullContext() {
            return cnmPullContext;
        }

        public void cnmPullContext_$eq(Object context) {
            cnmPullContext = context;
        }

        public Object cnmPushContext() {
            return cnmPushContext;
        }

        public void cnmPushContext_$eq(Object context) {
            cnmPushContext = context;
        }

        public Object cnmCompleteContext() {
            return cnmCompleteContext;
        }

        public void cnmCompleteContext_$eq(Object context) {
            cnmCompleteContext = context;
        }

        public Object cnmFailContext() {
            return cnmFailContext;
        }

        public void cnmFailContext_$eq(Object context) {
            cnmFailContext = context;
        }

        public Object cnmCancelContext() {
            return cnmCancelContext;
        }

        public void cnmCancelContext_$eq(Object context) {
            cnmCancelContext = context;
        }
    }

    public void aroundProcessPull(Connection connection) {
        Materializer materializer = materializer();
        if (materializer.cnmHasInstrumentation()) {
            AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
            // Passes along the context stored by the stage's pull. If no instrumented pull
            // happened on this connection, that context is null.
            Object context = instrumentation.processPullStarted(connection, connection.cnmPullContext());
            try {
                OriginalMethod.callVoid();
            } finally {
                instrumentation.processPullCompleted(connection, context);
            }
        } else OriginalMethod.callVoid();
    }

    public void aroundProcessPush(Connection connection) {
        Materializer materializer = materializer();
        if (materializer.cnmHasInstrumentation()) {
            AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
            // Besides the push context, the connection's slot value is reported as it stands
            // before the wrapped processing runs.
            Object context = instrumentation.processPushStarted(connection, connection.slot(), connection.cnmPushContext());
            try {
                OriginalMethod.callVoid();
            } finally {
                // In finally, so a processing body that throws still closes the started report.
                instrumentation.processPushCompleted(connection, context);
            }
        } else OriginalMethod.callVoid();
    }

    public void aroundComplete(Connection connection) {
        Materializer materializer = materializer();
        if (materializer.cnmHasInstrumentation()) {
            // Stored before the body runs, so the completion context is already on the connection
            // while the interpreter handles the completion.
            connection.cnmCompleteContext_$eq(materializer.cnmInstrumentation().connectionCompleted(connection));
        }
        OriginalMethod.callVoid();
    }

    public void aroundFail(Connection connection, Throwable ex) {
        Materializer materializer = materializer();
        if (materializer.cnmHasInstrumentation()) {
            // Same order as completion: the failure and its exception are recorded first, then the
            // wrapped fail runs.
            connection.cnmFailContext_$eq(materializer.cnmInstrumentation().connectionFailed(connection, ex));
        }
        OriginalMethod.callVoid();
    }

    public void aroundCancel(Connection connection) {
        Materializer materializer = materializer();
        if (materializer.cnmHasInstrumentation()) {
            connection.cnmCancelContext_$eq(materializer.cnmInstrumentation().connectionCanceled(connection));
        }
        OriginalMethod.callVoid();
    }

    public void aroundFinalizeStage(GraphStageLogic logic) {
        try {
            // Finalization runs first and is reported afterwards. The report sits in finally, so a
            // finalizer that throws is still reported before the exception propagates.
            OriginalMethod.callVoid();
        } finally {
            Materializer materializer = materializer();
            if (materializer.cnmHasInstrumentation()) materializer.cnmInstrumentation().stageFinalized(logic);
        }
    }
}
