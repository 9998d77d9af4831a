/*
 * Hooks around a stage's pull, push, grab and failStage, each keyed to a connection looked up in
 * portToConn. A pull stores its context on the inlet's connection after the body runs. A push
 * stores its context on the outlet's connection before the body runs. A grab reports the element
 * together with the push context that the sending stage left on that same connection, which ties
 * each received element back to its push.
 */
package akka.stream.stage;

import akka.stream.Attributes;
import akka.stream.Inlet;
import akka.stream.Materializer;
import akka.stream.Outlet;
import akka.stream.impl.fusing.GraphInterpreter;
import cinnamon.agent.api.OriginalMethod;

/**
 * Same-name copy of GraphStageLogic, read as bytes only: a metadata slot, and wrappers that report
 * the elements a stage pulls, pushes and grabs, and its failure.
 */
public abstract class GraphStageLogic {
    /**
     * Accessed through StageMetadata's attachTo, extractFrom and removeFrom.
     */
    Object cnmMetadata;

    public abstract int inCount();

    public abstract Attributes attributes();

    public abstract GraphInterpreter.Connection[] portToConn();

    public abstract GraphInterpreter interpreter();

    public Object cnmMetadata() {
        return cnmMetadata;
    }

    public void cnmMetadata_$eq(Object metadata) {
        cnmMetadata = metadata;
    }

    public void aroundPull(Inlet<?> in) {
        // The pull body runs first, so if it throws, no pull context is stored.
        OriginalMethod.callVoid();
        Materializer materializer = interpreter().materializer();
        if (materializer.cnmHasInstrumentation()) {
            GraphInterpreter.Connection connection = portToConn()[in.id()];
            connection.cnmPullContext_$eq(materializer.cnmInstrumentation().elementPulled(connection));
        }
    }

    public void aroundPush(Outlet<?> out, Object elem) {
        Materializer materializer = interpreter().materializer();
        if (materializer.cnmHasInstrumentation()) {
            // Outlet connections follow the inCount() inlet connections in portToConn; with 2
            // inlets, outlet id 0 maps to index 2.
            GraphInterpreter.Connection connection = portToConn()[inCount() + out.id()];
            connection.cnmPushContext_$eq(materializer.cnmInstrumentation().elementPushed(connection, elem));
        }
        OriginalMethod.callVoid();
    }

    public Object aroundGrab(Inlet<?> in) {
        Object elem = OriginalMethod.call();
        Materializer materializer = interpreter().materializer();
        if (materializer.cnmHasInstrumentation()) {
            GraphInterpreter.Connection connection = portToConn()[in.id()];
            // The element is reported only after the grab body has returned it, so a failing grab
            // reports nothing.
            materializer.cnmInstrumentation().elementGrabbed(connection, elem, connection.cnmPushContext());
        }
        return elem;
    }

    public void aroundFailStage(Throwable ex) {
        Materializer materializer = interpreter().materializer();
        // The failure is reported before the wrapped failStage runs.
        if (materializer.cnmHasInstrumentation()) materializer.cnmInstrumentation().stageFailed(this, ex);
        OriginalMethod.callVoid();
    }
}
