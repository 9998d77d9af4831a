/*
 * Combines several AkkaStreamInstrumentation modules behind one instance and forwards each stream
 * callback to every member in configured order. Hooks that return a context build a fresh Object[]
 * with one slot per member, and the matching Started or Completed hooks unpack that array by index
 * through getContexts. The two nested metadata classes let members share the single stage or
 * connection attachment by keeping an Object[] there, with one slot per member. create resolves
 * the configured module names and keeps only enabled ones, returning the lone survivor directly or
 * wrapping two or more in an ensemble.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.reactivestreams.Publisher;

/**
 * A helper class which implements the Ensemble pattern for multiple instrumentations.
 */
public final class AkkaStreamEnsemble extends AkkaStreamInstrumentation {

    /**
     * Splits the one stage attachment managed by StageMetadata into an Object[] so each member
     * module reads and writes only its own slot.
     */
    public static final class MultiStageMetadata extends StageMetadata {

        /**
         * Slot owned by one member. For objects built by create it is always below size.
         */
        public final int index;
        /**
         * Length of the array allocated when this member attaches first to a stage that holds no
         * array yet.
         */
        public final int size;

        public MultiStageMetadata(int index, int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(GraphStageLogic stage, Object value) {
            // If another member already attached the shared array, write into it in place so their
            // slots are kept.
            final Object o = super.extractFrom(stage);
            if (o instanceof Object[]) {
                ((Object[]) o)[index] = value;
            } else {
                // First attach to this stage: for example index 1 and size 2 attaching X yields
                // [null, X]; a later attach at index 0 with Y fills the same array to [Y, X].
                Object[] arr = new Object[size];
                arr[index] = value;
                super.attachTo(stage, arr);
            }
        }

        @Override
        public Object extractFrom(GraphStageLogic stage) {
            // Returns null when nothing or a non-array value is attached, so a member never sees a
            // foreign value.
            final Object o = super.extractFrom(stage);
            if (o instanceof Object[]) {
                return ((Object[]) o)[index];
            } else {
                return null;
            }
        }

        @Override
        public Object removeFrom(GraphStageLogic stage) {
            // Clears only this member's slot and leaves the array attached, so other members'
            // values survive the removal.
            final Object o = super.extractFrom(stage);
            if (o instanceof Object[]) {
                Object[] arr = (Object[]) o;
                final Object v = arr[index];
                arr[index] = null;
                return v;
            } else {
                return null;
            }
        }
    };

    /**
     * Same slot scheme as MultiStageMetadata, applied to the attachment of a
     * GraphInterpreter.Connection.
     */
    public static final class MultiConnectionMetadata extends ConnectionMetadata {

        public final int index;
        public final int size;

        public MultiConnectionMetadata(int index, int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(GraphInterpreter.Connection connection, Object value) {
            // Reuses an existing shared array, or allocates one of size on the first attach to
            // this connection.
            final Object o = super.extractFrom(connection);
            if (o instanceof Object[]) {
                ((Object[]) o)[index] = value;
            } else {
                Object[] arr = new Object[size];
                arr[index] = value;
                super.attachTo(connection, arr);
            }
        }

        @Override
        public Object extractFrom(GraphInterpreter.Connection connection) {
            // A missing or non-array attachment reads as null.
            final Object o = super.extractFrom(connection);
            if (o instanceof Object[]) {
                return ((Object[]) o)[index];
            } else {
                return null;
            }
        }

        @Override
        public Object removeFrom(GraphInterpreter.Connection connection) {
            // Returns and nulls only this slot; the array itself stays on the connection.
            final Object o = super.extractFrom(connection);
            if (o instanceof Object[]) {
                Object[] arr = (Object[]) o;
                final Object v = arr[index];
                arr[index] = null;
                return v;
            } else {
                return null;
            }
        }
    };
    /**
     * Returns an {@link AkkaStreamInstrumentation} instance created for the provided {@link ActorSystem} by declared instrumentation modules.
     * Declaring modules via configuration property <tt>akka.stream.instrumentations</tt>.
     * If a single instrumentation module is declared, the method will return that instance. If more than one modules are
     * declared, the method will return an {@link AkkaStreamEnsemble}.
     */
    public static AkkaStreamInstrumentation create(final ActorSystem system) throws AkkaStreamInstrumentation.DisabledException {
        // Empty when the setting is absent, which leads to the DisabledException below.
        final List<String> names = AkkaStreamInstrumentation.configuredInstrumentations(system.settings().config());
        final List<AkkaStreamInstrumentation> instrumentations = new LinkedList<>();
        // size counts the names not yet found disabled, and index counts the enabled modules so
        // far. For names [A, B, C] with B disabled, A gets (0, 3), B gets (1, 3) and is dropped,
        // size drops to 2, and C gets (1, 2). Enabled members therefore use slots 0 and 1.
        int size = names.size();
        int index = 0;
        for (String name : names) {
            // Each module is built with its own metadata pair, so that its attachments land in its
            // own slot.
            final AkkaStreamInstrumentation instrumentation = AkkaStreamInstrumentation.createFor(
                    name, system, 
                    new MultiStageMetadata(index, size),
                    new MultiConnectionMetadata(index, size));
            if (instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
                // index advances only for kept modules, so slots stay dense and match positions in
                // the ensemble array.
                index++;
            } else {
                // A dropped module frees its place, so later modules allocate shorter arrays.
                size--;
            }
        }
        if (instrumentations.isEmpty()) {
            // The empty message means createFor, when it calls this method reflectively, skips its
            // info log and falls back to NoAkkaStreamInstrumentation.
            throw new AkkaStreamInstrumentation.DisabledException("");
        } else if (instrumentations.size() == 1) {
            // A single module is returned unwrapped; its metadata still stores values inside an
            // Object[] slot.
            return instrumentations.get(0);
        } else {
            return new AkkaStreamEnsemble(instrumentations);
        }
    }

    /**
     * Members in configured order. Position i here matches slot i of every context array.
     */
    private final AkkaStreamInstrumentation[] instrumentations;
    private final int length;
    /**
     * Shared array of EMPTY_CONTEXT values, returned by getContexts when a caller passes
     * EMPTY_CONTEXT. No shown code writes into it.
     */
    private final Object[] emptyContexts;

    /**
     * The list is copied into an array for indexed loops; with fewer than two members, create does
     * not build an ensemble.
     */
    public AkkaStreamEnsemble(final List<AkkaStreamInstrumentation> _instrumentations) {
        length = _instrumentations.size();
        instrumentations = new AkkaStreamInstrumentation[length];
        _instrumentations.toArray(instrumentations);
        emptyContexts = new Object[length];
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    @Override
    public <T> T accessByClass(final Class<T> clazz) {
        // The ensemble itself matches first; otherwise the first member in configured order that
        // answers non-null wins.
        if (clazz.isInstance(this)) {
            return (T) this;
        } else {
            for (int i = 0; i < length; i++) {
                T access = instrumentations[i].accessByClass(clazz);
                if (access != null) {
                    return access;
                }
            }
        }
        return null;
    }

    /**
     * Unlike accessByClass, this collects every member's match in order and never includes the
     * ensemble itself. It returns an empty list when nothing matches.
     */
    public <T> List<T> getAll(final Class<T> clazz) {
        List<T> result = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            T access = instrumentations[i].accessByClass(clazz);
            if (access != null) {
                result.add(access);
            }
        }
        return result;
    }

    private final Object[] getContexts(Object ctx) {
        // EMPTY_CONTEXT maps to per-member empty contexts. Any other value must be an Object[]
        // built by this ensemble, or the cast throws ClassCastException.
        if (ctx == EMPTY_CONTEXT)
            return emptyContexts;
        else
            return (Object[]) ctx;
    }

    // -----
    //  Materialization
    // -----

    @Override
    public Object materializeStarted(final Graph<ClosedShape, ?> graph, final Attributes inheritedAttributes) {
        // A fresh array per call keeps the contexts of separate materializations apart until
        // materializeCompleted receives them back.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].materializeStarted(graph, inheritedAttributes);
        }
        return contexts;
    }

    @Override
    public void stageMaterialized(final GraphStageLogic stage, final String name) {
        // Notifications without a context are simply broadcast to every member.
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageMaterialized(stage, name);
        }
    }

    @Override
    public void connectionMaterialized(GraphInterpreter.Connection connection) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].connectionMaterialized(connection);
        }
    }

    @Override
    public void inputBoundaryMaterialized(GraphStageLogic stage, String name, Publisher<?> boundary) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].inputBoundaryMaterialized(stage, name, boundary);
        }
    }

    @Override
    public void outputBoundaryMaterialized(GraphStageLogic stage, String name, Publisher<?> boundary) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].outputBoundaryMaterialized(stage, name, boundary);
        }
    }

    @Override
    public void materializeCompleted(final Object materializeContext) {
        // Member i gets back exactly the context it returned from materializeStarted.
        final Object[] contexts = getContexts(materializeContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].materializeCompleted(contexts[i]);
        }
    }

    // -----
    //  Stage - Pull
    // -----

    @Override
    public Object elementPulled(GraphInterpreter.Connection connection) {
        // Slot i holds member i's pull context, which processPullStarted later hands back to that
        // member.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].elementPulled(connection);
        }
        return contexts;
    }

    @Override
    public Object processPullStarted(GraphInterpreter.Connection connection, Object pullContext) {
        // Each member turns its pull context into a processing context. The new array, not the
        // original, is what processPullCompleted must receive.
        final Object[] originalContexts = getContexts(pullContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].processPullStarted(connection, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void processPullCompleted(GraphInterpreter.Connection connection, Object processContext) {
        // Unpacks the array returned by processPullStarted.
        final Object[] contexts = getContexts(processContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].processPullCompleted(connection, contexts[i]);
        }
    }

    // -----
    //  Stage - Push
    // -----

    @Override
    public Object elementPushed(GraphInterpreter.Connection connection, Object elem) {
        // Collects member push contexts, one slot per member, for processPushStarted.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].elementPushed(connection, elem);
        }
        return contexts;
    }

    @Override
    public Object processPushStarted(GraphInterpreter.Connection connection, Object elem, Object pushContext) {
        // Same exchange as the pull path: one member's old context goes in and a new one comes out
        // into a new array.
        final Object[] originalContexts = getContexts(pushContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].processPushStarted(connection, elem, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void processPushCompleted(GraphInterpreter.Connection connection, Object processContext) {
        // Expects the array produced by processPushStarted.
        final Object[] contexts = getContexts(processContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].processPushCompleted(connection, contexts[i]);
        }
    }

    @Override
    public void elementGrabbed(GraphInterpreter.Connection connection, Object event, Object elementContext) {
        // The element context is split by index, like every other context passed into this class.
        final Object[] contexts = getContexts(elementContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].elementGrabbed(connection, event, contexts[i]);
        }
    }

    // -----
    //  External events
    // -----

    @Override
    public Object boundaryEventScheduled(GraphStageLogic stage, Object event) {
        // The scheduling context array is later passed to boundaryEventStarted.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].boundaryEventScheduled(stage, event);
        }
        return contexts;
    }

    @Override
    public Object boundaryEventStarted(GraphStageLogic stage, Object event, Object processContext) {
        // Converts the per-member scheduling contexts into processing contexts for
        // boundaryEventCompleted.
        final Object[] originalContexts = getContexts(processContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].boundaryEventStarted(stage, event, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void boundaryEventCompleted(GraphStageLogic stage, Object event, Object processContext) {
        // Unpacks the array returned by boundaryEventStarted.
        final Object[] contexts = getContexts(processContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].boundaryEventCompleted(stage, event, contexts[i]);
        }
    }

    // -----
    //  Internal events
    // -----

    @Override
    public Object bufferEnqueued(Object elem) {
        // The enqueue context array travels with the buffered element until bufferDequeued.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].bufferEnqueued(elem);
        }
        return contexts;
    }

    @Override
    public void bufferDequeued(Object elem, Object enqueueContext) {
        // Member i receives its own enqueue context.
        final Object[] contexts = getContexts(enqueueContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].bufferDequeued(elem, contexts[i]);
        }
    }

    // -----
    //  Connection closing
    // -----

    @Override
    public Object connectionCompleted(GraphInterpreter.Connection connection) {
        // The close context array produced here feeds onUpstreamFinishStarted.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionCompleted(connection);
        }
        return contexts;
    }

    @Override
    public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext) {
        // Produces a new per-member array, which onUpstreamFinishCompleted expects.
        final Object[] originalContexts = getContexts(closeContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onUpstreamFinishStarted(connection, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext) {
        final Object[] contexts = getContexts(closeContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].onUpstreamFinishCompleted(connection, contexts[i]);
        }
    }

    // ---
    //  Failures
    // ---

    @Override
    public void stageFailed(GraphStageLogic stage, Throwable ex) {
        // Stage failure carries no context, so it is only broadcast.
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageFailed(stage, ex);
        }
    }

    @Override
    public Object connectionFailed(GraphInterpreter.Connection connection, Throwable ex) {
        // Failure contexts are gathered per member for onUpstreamFailureStarted.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionFailed(connection, ex);
        }
        return contexts;
    }

    @Override
    public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable ex, Object closeContext) {
        // Passes the same exception to every member, together with that member's own close
        // context.
        final Object[] originalContexts = getContexts(closeContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onUpstreamFailureStarted(connection, ex, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable ex, Object closeContext) {
        final Object[] contexts = getContexts(closeContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].onUpstreamFailureCompleted(connection, ex, contexts[i]);
        }
    }

    // -----
    //  Termination
    // -----

    @Override
    public Object connectionCanceled(GraphInterpreter.Connection connection) {
        // Cancellation contexts are gathered per member for onDownstreamFinishStarted.
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionCanceled(connection);
        }
        return contexts;
    }

    @Override
    public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext) {
        // Returns a new array that onDownstreamFinishCompleted unpacks.
        final Object[] originalContexts = getContexts(closeContext);
        final Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onDownstreamFinishStarted(connection, originalContexts[i]);
        }
        return newContexts;
    }

    @Override
    public void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext) {
        final Object[] contexts = getContexts(closeContext);
        for (int i = 0; i < length; i++) {
            instrumentations[i].onDownstreamFinishCompleted(connection, contexts[i]);
        }
    }

    @Override
    public void stageFinalized(GraphStageLogic stage) {
        // The final stage notification goes to every member in configured order.
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageFinalized(stage);
        }
    }

}
