package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.reactivestreams.Publisher;

/**
 * Base instrumentation class for Akka Streams internals.
 *
 * <p>
 *  Methods that are called with <b>Started</b> and <b>Completed</b> suffix for an operation are ran before and after
 *  that operation.
 * </p>
 *
 */
public abstract class AkkaStreamInstrumentation {

    /**
     * Expose an Empty Context (null) as an explicit constant.
     */
    public static final Object EMPTY_CONTEXT = null;

    public static final String INSTRUMENTATIONS_SETTING = "akka.stream.instrumentations";

    /**
     * A missing setting is treated as "no modules" rather than an error. The list order sets
     * member slot order in AkkaStreamEnsemble.create.
     */
    public static List<String> configuredInstrumentations(final Config config) {
        if (config.hasPath(INSTRUMENTATIONS_SETTING)) {
            return config.getStringList(INSTRUMENTATIONS_SETTING);
        } else {
            return Collections.emptyList();
        }
    }

    // ---
    //  Object construction
    // ---

    /**
     * Returns an {@link AkkaStreamInstrumentation} instance created for the provided {@link ActorSystem}.
     * If configuration declares multiple instrumentation modules, the method will return an {@link AkkaStreamEnsemble} instance.
     * If configuration declares no instrumentation modules, {@link NoAkkaStreamInstrumentation} instance will be returned.
     */
    public static AkkaStreamInstrumentation createFor(final ActorSystem system) {
        return createFor(configuredInstrumentations(system.settings().config()), system);
    }

    /**
     * The ensemble is built by name through the same reflective path. Its create method then reads
     * the configuration again instead of using this list.
     */
    public static AkkaStreamInstrumentation createFor(final List<String> names, final ActorSystem system) {
        switch (names.size()) {
            case 0:
                // With zero names configured, a no-op instrumentation is chosen.
                return createFor("cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation", system);
            case 1:
                return createFor(names.get(0), system);
            default:
                return createFor("cinnamon.instrument.akka.stream.AkkaStreamEnsemble", system);
        }
    }

    /**
     * Returns an {@link AkkaStreamInstrumentation} instance created for the provided {@link ActorSystem} by instrumentation
     * module with specified <tt>className</tt>.
     */
    public static AkkaStreamInstrumentation createFor(String className, ActorSystem system) {
        // The default metadata is used when one module owns the attachments alone. Only ensemble
        // members get the Multi variants.
        return createFor(className, system, StageMetadata.DEFAULT, ConnectionMetadata.DEFAULT);
    }

    /**
     * Returns an {@link AkkaStreamInstrumentation} instance created for the provided {@link ActorSystem} by instrumentation
     * module with specified <tt>className</tt>.
     */
    public static AkkaStreamInstrumentation createFor(
            final String className,
            final ActorSystem system,
            final StageMetadata stageMetadata,
            final ConnectionMetadata connectionMetadata) {
        final List<Pair<Class<?>, Object>> arguments = Arrays.asList(
                Pair.of(ActorSystem.class, system), 
                Pair.of(StageMetadata.class, stageMetadata), 
                Pair.of(ConnectionMetadata.class, connectionMetadata));
        // The class is loaded through the actor system's class loader, so modules visible to the
        // system can be found by name.
        final ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
        final BusLogging logging = new BusLogging(system.eventStream(), className, AkkaStreamInstrumentation.class);
        final Consumer<String> log = message -> logging.debug(message);

        AkkaStreamInstrumentation instrumentation = null;
        try {
            // The outer try covers failure of the fallback itself. In that case null is returned,
            // so callers must handle a null instrumentation.
            try {
                instrumentation = createInstrumentation(loader, className, arguments, log);
            } catch (DisabledException diex) {
                final String message = diex.getMessage();
                // An empty DisabledException message means the module asked to be disabled without
                // a reason to log.
                if (message.length() > 0) {
                    logging.info("Akka Streams instrumentation is disabled. {}", message);
                }
                instrumentation = createNoInstrumentation(loader, log);
            } catch (Throwable ex) {
                logging.warning("Cannot create Akka Streams instrumentation. {}", ex.getMessage());
                instrumentation = createNoInstrumentation(loader, log);
            }
        } catch (Throwable ex) {
            logging.error("Unable to create any Akka Streams instrumentation. {}", ex.getMessage());
        }

        return instrumentation;
    }

    private static AkkaStreamInstrumentation createInstrumentation(
            final ClassLoader loader,
            final String className,
            final List<Pair<Class<?>, Object>> arguments,
            final Consumer<String> log) throws Throwable {
        // Reflection looks for a static create method on className whose result is an
        // AkkaStreamInstrumentation and whose parameters can be filled from the given type/value
        // pairs. Failure to create one is turned into NoSuchMethodException.
        final Optional<AkkaStreamInstrumentation> result = Reflective.callFirstStaticMethod(
                loader, className, "create", arguments, AkkaStreamInstrumentation.class, log);
        if (result.isPresent()) {
            return result.get();
        } else {
            throw new NoSuchMethodException(String.format(
                    "Cannot create AkkaStreamInstrumentation with method [%s.create]", className));
        }
    }

    /**
     * The no-op module is created with no arguments. If this also throws, the caller ends with a
     * null instrumentation.
     */
    private static AkkaStreamInstrumentation createNoInstrumentation(
            final ClassLoader loader,
            final Consumer<String> log) throws Throwable {
        return createInstrumentation(
                loader, "cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation", 
                Collections.emptyList(), log);
    }

    // ---
    //  Attachments
    // ---

    public static <T> T access(final Materializer materializer, final Class<T> clazz) {
        // A materializer that carries no instrumentation yields null rather than throwing.
        final AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
        if (instrumentation != null)
            return instrumentation.accessByClass(clazz);
        else
            return null;
    }

    public static <T> boolean exists(final Materializer materializer, final Class<T> clazz) {
        return access(materializer, clazz) != null;
    }

    /**
     * Like access, but a missing instrumentation throws IllegalArgumentException instead of
     * returning null.
     */
    public static <T> T get(final Materializer materializer, final Class<T> clazz) {
        final T r = access(materializer, clazz);
        if (r != null)
            return r;
        else
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
    }

    // ---
    //  Status
    // ---

    public static final class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    /**
     * A materializer without an instrumentation counts as disabled.
     */
    public static boolean isEnabled(final Materializer materializer) {
        final AkkaStreamInstrumentation instrumentation = access(materializer, AkkaStreamInstrumentation.class);
        return instrumentation != null && instrumentation.isEnabled();
    }

    /**
     * By default a module matches only itself. The ensemble overrides this to search its members.
     */
    public <T> T accessByClass(final Class<T> clazz) {
        if (clazz.isInstance(this))
            return (T) this;
        else
            return null;
    }

    /**
     * Modules override this to report false. A disabled module is left out of an ensemble, and
     * isEnabled(Materializer) reports it as disabled.
     */
    public boolean isEnabled() {
        return true;
    }

    // ---
    //  API
    // ---

    // -----
    //  Materialization
    // -----

    /**
     * Start of materialization of a Graph.
     *
     * @param graph A graph that will be materialized.
     * @param inheritedAttributes Attributes specified by the enclosing graph.
     * @return A context that is passed to the <tt>materializeCompleted</tt> method.
     */
    public abstract Object materializeStarted(
            final Graph<ClosedShape, ?> graph,
            final Attributes inheritedAttributes);

    /**
     * A {@link GraphStageLogic} is materialized.
     *
     * @param stage that has been materialized.
     * @param stageName Name of stage logic, if specified.
     */
    public abstract void stageMaterialized(
            final GraphStageLogic stage,
            final String stageName);

    /**
     * A {@link GraphInterpreter.Connection} is materialized.
     */
    public abstract void connectionMaterialized(GraphInterpreter.Connection connection);

    /**
     * An input boundary is materialized.
     *
     * @param stage that has been materialized.
     * @param stageName Name of stage logic, if specified.
     * @param boundary the fanout boundary of this input.
     */
    public abstract void inputBoundaryMaterialized(GraphStageLogic stage, String stageName, Publisher<?> boundary);

    /**
     * An output boundary is materialized.
     *
     * @param stage that has been materialized.
     * @param stageName Name of stage logic, if specified.
     * @param boundary the fanin boundary of this output.
     */
    public abstract void outputBoundaryMaterialized(GraphStageLogic stage, String stageName, Publisher<?> boundary);

    /**
     * Materialization of current graph is finished.
     *
     * @param context returned by <tt>materializeStarted</tt>.
     */
    public abstract void materializeCompleted(Object context);

    // -----
    //  Stage - Pull
    // -----

    /**
     * Will be called when an element is pulled from the given {@link GraphInterpreter.Connection}.
     */
    public abstract Object elementPulled(GraphInterpreter.Connection connection);

    /**
     * Will be called <b>before</b> an element is processed.
     *
     * @param channelContext Context that was returned by the above method.
     * @return context object, will be passed to <tt>processPullCompleted</tt>
     */
    public abstract Object processPullStarted(GraphInterpreter.Connection connection, Object channelContext);
    /**
     * Will be called <b>after</b> an element is processed.
     *
     * @param context Context that was returned by <tt>processPullStarted</tt>
     */
    public abstract void processPullCompleted(GraphInterpreter.Connection connection, Object context);

    // -----
    //  Stage - Push
    // -----

    /**
     * Will be called when an element is pushed from the given {@link GraphInterpreter.Connection}.
     */
    public abstract Object elementPushed(GraphInterpreter.Connection connection, Object elem);

    /**
     * Will be called <b>before</b> an element is processed.
     *
     * @param channelContext Context that was returned by the above method.
     * @return context object, will be passed to <tt>processPushCompleted</tt>
     */
    public abstract Object processPushStarted(GraphInterpreter.Connection connection, Object elem, Object channelContext);

    /**
     * Will be called <b>after</b> an element is processed.
     *
     * @param context Context that was returned by <tt>processPushStarted</tt>
     */
    public abstract void processPushCompleted(GraphInterpreter.Connection connection, Object context);

    /**
     * The context passed here is the one returned from the pull or push callbacks. An ensemble
     * splits it per member.
     */
    public abstract void elementGrabbed(GraphInterpreter.Connection connection, Object event, Object context);

    // -----
    //  External events
    // -----

    /**
     * An external event to schedule is instrumented.
     *
     * @param stage which will execute the event.
     * @param event that will be executed.
     * @return context object, will be passed to <tt>boundaryEventStarted</tt>.
     */
    public abstract Object boundaryEventScheduled(GraphStageLogic stage, Object event);

    /**
     * An external event processing is started.
     *
     * @param context The context returned by <tt>boundaryEventScheduled</tt>.
     */
    public abstract Object boundaryEventStarted(GraphStageLogic stage, Object event, Object context);

    /**
     * An external event processing is completed.
     */
    public abstract void boundaryEventCompleted(GraphStageLogic stage, Object event, Object context);

    // -----
    //  Internal events
    // -----

    public abstract Object bufferEnqueued(Object elem);
    /**
     * enqueueContext is the value bufferEnqueued returned for the same element.
     */
    public abstract void bufferDequeued(Object elem, Object enqueueContext);

    // -----
    //  Connection closing
    // -----

    public abstract Object connectionCompleted(GraphInterpreter.Connection connection);
    /**
     * closeContext is the value connectionCompleted returned for this connection. The return value
     * is passed to onUpstreamFinishCompleted.
     */
    public abstract Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext);
    public abstract void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext);

    // ---
    // Failures
    // ---

    public abstract void stageFailed(GraphStageLogic stage, Throwable ex);
    public abstract Object connectionFailed(GraphInterpreter.Connection connection, Throwable ex);
    /**
     * closeContext comes from connectionFailed. The return value goes to
     * onUpstreamFailureCompleted.
     */
    public abstract Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable ex, Object closeContext);
    public abstract void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable ex, Object closeContext);

    // -----
    //  Termination
    // -----

    public abstract Object connectionCanceled(GraphInterpreter.Connection connection);
    /**
     * closeContext comes from connectionCanceled. The return value goes to
     * onDownstreamFinishCompleted.
     */
    public abstract Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Object closeContext);
    public abstract void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Object closeContext);
    public abstract void stageFinalized(GraphStageLogic stage);

}
