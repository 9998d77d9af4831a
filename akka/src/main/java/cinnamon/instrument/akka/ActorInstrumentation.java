/*
 * Declares abstract hooks for actor system, dispatcher, actor messaging, stash, buffer, router,
 * event, recovery and persistence events, and builds the concrete hook object by reflection. The
 * list-based create turns a list of class names into one class name. The six-argument create then
 * calls that class's static create method and falls back to NoActorInstrumentation on failure.
 * Static lookups find the installed object on an ExtendedActorSystem and narrow it by type with
 * access and get. A per-thread slot holds an actor context for the current thread.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DynamicAccess;
import akka.actor.ExtendedActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.BusLogging;
import akka.event.EventStream;
import akka.event.Logging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public abstract class ActorInstrumentation {

    /**
     * The class is chosen by how many names are given: none picks NoActorInstrumentation, one
     * picks that name, and two or more pick cinnamon.instrument.akka.Ensemble, so a list of three
     * names builds Ensemble. Beyond the one-name case only the list's size is used here, and the
     * default metadata objects are filled in.
     */
    public static ActorInstrumentation create(List<String> instrumentations,
                                              final DynamicAccess dynamicAccess, final String systemName,
                                              final Config config, final EventStream eventStream) {

        switch (instrumentations.size()) {
            case 0:
                return create("cinnamon.instrument.akka.NoActorInstrumentation",
                        dynamicAccess, systemName, config, eventStream);
            case 1:
                return create(instrumentations.get(0),
                        dynamicAccess, systemName, config, eventStream);
            default:
                return create("cinnamon.instrument.akka.Ensemble",
                        dynamicAccess, systemName, config, eventStream);
        }

    }

    /**
     * A null value named for the context objects that hooks return and take, so comparing against
     * it is the same as a null check.
     */
    public static final Object EMPTY_CONTEXT = null;

    /**
     * A checked exception that a create method can throw to decline. The six-argument create logs
     * its non-empty message at info rather than warning, then falls back to
     * NoActorInstrumentation.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }

    }

    /**
     * Returns what className's static create method builds from the six typed values below. A
     * DisabledException or any other Throwable swaps in NoActorInstrumentation, logged at info or
     * warning. If even that fallback fails, the error is logged and null is returned, so callers
     * must allow null.
     */
    public static ActorInstrumentation create(String className,
                                              final DynamicAccess dynamicAccess, final String systemName,
                                              final Config config, final EventStream eventStream,
                                              final ActorMetadata actorMetadata, final DispatcherMetadata dispatcherMetadata) {
        // Log events go to the given event stream with className as the log source.
        final BusLogging log =
                new BusLogging(eventStream, className, ActorInstrumentation.class);

        // Each value is paired with its declared type rather than its runtime class, so the type
        // is still known when a value such as systemName is null.
        final List<Pair<Class<?>, Object>> parameters = Arrays.asList(
                Pair.of(DynamicAccess.class, dynamicAccess),
                Pair.of(String.class, systemName),
                Pair.of(Config.class, config),
                Pair.of(EventStream.class, eventStream),
                Pair.of(ActorMetadata.class, actorMetadata),
                Pair.of(DispatcherMetadata.class, dispatcherMetadata)
        );

        // Passes the reflective lookup's messages to the bus log at debug level.
        final Consumer<String> debug = msg -> log.debug(msg);

        // Stays null only if both the requested creation and the fallback creation throw.
        ActorInstrumentation instrumentation = null;
        // This outer try catches a failure of the fallback built inside the inner catch blocks.
        try {
            try {
                instrumentation =
                        createInstrumentation(dynamicAccess.classLoader(), className, parameters, debug);
            } catch (DisabledException e) {
                final String message = e.getMessage();
                // An empty message disables instrumentation without an info line.
                if (message.length() > 0)
                    log.info("Actor instrumentation is disabled. {}", message);
                instrumentation =
                        createNoInstrumentation(dynamicAccess.classLoader(), debug);
            } catch (Throwable e) {
                log.warning("Cannot create actor instrumentation. {}", e.getMessage());
                instrumentation =
                        createNoInstrumentation(dynamicAccess.classLoader(), debug);
            }
        } catch (Throwable e) {
            log.error("Unable to create any actor instrumentation. {}", e.getMessage());
        }

        return instrumentation;
    }

    /**
     * Same as the full create, but with ActorMetadata.DEFAULT and DispatcherMetadata.DEFAULT.
     */
    public static ActorInstrumentation create(String className,
                                              final DynamicAccess dynamicAccess, final String systemName,
                                              final Config config, final EventStream eventStream) {
        return create(className, dynamicAccess, systemName,
                config, eventStream, ActorMetadata.DEFAULT, DispatcherMetadata.DEFAULT);
    }

    /**
     * Asks Reflective for a static method named create on className, loaded through classLoader,
     * with the given typed parameters and an ActorInstrumentation result. An empty Optional
     * becomes a NoSuchMethodException naming className.create, which the caller logs as a warning.
     */
    private static ActorInstrumentation createInstrumentation(ClassLoader classLoader, String className,
                                                              List<Pair<Class<?>, Object>> parameters,
                                                              Consumer<String> debug) throws Throwable {
        final Optional<ActorInstrumentation> result =
                Reflective.callFirstStaticMethod(classLoader, className, "create", parameters, ActorInstrumentation.class, debug);

        if (result.isPresent()) {
            return result.get();
        } else {
            throw new NoSuchMethodException(String.format("Could not create ActorInstrumentation with method [%s.create]", className));
        }
    }

    private static ActorInstrumentation createNoInstrumentation(ClassLoader classLoader, Consumer<String> debug) throws Throwable {
        // Passes no parameters, so the target is the no-argument NoActorInstrumentation.create,
        // which returns its shared instance.
        return createInstrumentation(classLoader, "cinnamon.instrument.akka.NoActorInstrumentation", Collections.emptyList(), debug);
    }

    // Looks up the instrumentation held by an extended actor system.
    public static <T> T access(ActorSystem system, Class<T> instrumentation) {
        // Any system that is not an ExtendedActorSystem yields null.
        final T result;
        if (system instanceof ExtendedActorSystem)
            result =
                    ((ExtendedActorSystem) system).instrumentation().access(instrumentation);
        else
            result = null;

        return result;
    }

    public static <T> boolean exists(ActorSystem system, Class<T> instrumentation) {
        return access(system, instrumentation) != null;
    }

    /**
     * Like access, but throws IllegalArgumentException naming the type's simple name when nothing
     * matches. This includes a system that is not an ExtendedActorSystem.
     */
    public static <T> T get(ActorSystem system, Class<T> instrumentation) {
        final T result = access(system, instrumentation);
        if (result == null)
            throw new IllegalArgumentException(
                    "Trying to access non-existent instrumentation [" + instrumentation.getSimpleName() + "]");
        return result;
    }

    /**
     * Returns false for a non-extended system, when no ActorInstrumentation is found, or when the
     * one found reports itself disabled, as NoActorInstrumentation does.
     */
    public static boolean isEnabled(ActorSystem system) {
        final ActorInstrumentation instrumentation = access(system, ActorInstrumentation.class);
        return instrumentation != null && instrumentation.isEnabled();
    }

    /**
     * A value set on one thread is invisible to other threads and stays until it is replaced or
     * cleared on that thread.
     */
    private static final ThreadLocal<ActorContext> currentActorContext = new ThreadLocal<>();

    public static void setCurrentActorContext(ActorContext context) {
        currentActorContext.set(context);
    }

    /**
     * Sets null rather than removing the entry, so later reads on this thread return null.
     */
    public static void clearCurrentActorContext() {
        currentActorContext.set(null);
    }

    public static ActorContext getCurrentActorContext() {
        return currentActorContext.get();
    }

    /**
     * Subclasses must supply every hook below; only isEnabled, access and get have defaults.
     */
    public abstract void systemStarted(ActorSystem system);

    public abstract void systemShutdown(ActorSystem system);

    public abstract void dispatcherCreated(MessageDispatcher dispatcher);

    public abstract void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor);

    public abstract void dispatcherStopped(MessageDispatcher dispatcher);

    public abstract void dispatcherUpdateEntries(MessageDispatcher dispatcher, long entries);

    /**
     * Returns a Runnable for the given task, which lets an implementation hand back a wrapped one.
     */
    public abstract Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable task);


    /**
     * Several hooks return an Object, and later hooks of the same group take an Object context or
     * traceContext. This lets a value from, say, systemMessageSent reach systemMessageReceived and
     * systemMessageCompleted, with EMPTY_CONTEXT as its null form.
     */
    public abstract Object systemMessageSent(ActorRef actor, SystemMessage message);

    public abstract Object systemMessageReceived(ActorRef actor, SystemMessage message, Object context);

    public abstract void systemMessageCompleted(ActorRef actor, SystemMessage message, Object context);

    public abstract void actorCreated(ActorRef actor, MessageDispatcher dispatcher);

    public abstract void actorStarted(ActorRef actor);

    public abstract void actorStopped(ActorRef actor);

    public abstract void actorScheduled(ActorRef actor, MessageDispatcher dispatcher);

    public abstract void actorRunning(ActorRef actor, MessageDispatcher dispatcher);

    public abstract void actorIdle(ActorRef actor, MessageDispatcher dispatcher);

    /**
     * Returns a context of the kind that actorMessageDropped, actorReceived, actorCompleted and
     * actorStashed take.
     */
    public abstract Object actorTold(ActorRef receiver, Object message, ActorRef sender);

    public abstract void actorMessageDropped(ActorRef receiver, Object message, ActorRef sender, Object context);

    public abstract Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object context);

    public abstract void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context);

    public abstract void actorStashed(ActorRef actor, Object message, ActorRef sender, Object context);

    public abstract void actorUnstashed(ActorRef actor, Object message, Object context);

    public abstract void actorStashCleared(ActorRef actor);
    
    /**
     * bufferElementAppended, bufferForeachStarted and bufferElementApplied return values of the
     * same Object shape as the traceContext the later buffer hooks take.
     */
    public abstract Object bufferElementAppended(Object message, ActorRef sender);

    public abstract Object bufferForeachStarted();

    public abstract Object bufferElementApplied(Object message, ActorRef sender, Object traceContext);

    public abstract void bufferElementCompleted(Object message, ActorRef sender, Object traceContext);

    public abstract void bufferForeachCompleted(Object traceContext);

    public abstract Object routerActorReceived(ActorRef actor, MessageDispatcher dispatcher);

    public abstract void routerActorCompleted(ActorRef actor, Object context, MessageDispatcher dispatcher);

    public abstract void eventUnhandled(ActorRef recipient, Object message, ActorRef sender);

    public abstract void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender);

    public abstract void eventLogWarning(Logging.Warning warning);

    public abstract void eventLogError(Logging.Error error);

    public abstract void eventActorFailure(ActorRef actor, Throwable cause);

    public abstract void recoveryStarted(ActorRef actor);

    public abstract void recoveryDone(ActorRef actor);

    public abstract void recoveryFailed(ActorRef actor, Throwable throwable, Object event);

    /**
     * Permitter counts arrive as three separate ints: utilized, available and waiting.
     */
    public abstract void recoveryPermitterStatus(ActorRef actor, int utilized, int available, int waiting);

    public abstract void persistFailed(ActorRef actor, Throwable throwable, Object event, long sequenceNr);

    public abstract void persistRejected(ActorRef actor, Throwable throwable, Object event, long sequenceNr);

    /**
     * Defaults to true; the static isEnabled reads it, and NoActorInstrumentation overrides it to
     * false.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns this, cast without a check, when it is an instance of the requested type, and null
     * otherwise. For example, access(ActorInstrumentation.class) always returns this, while an
     * unrelated type gives null.
     */
    public <T> T access(Class<T> instrumentation) {
        if (instrumentation.isInstance(this))
            return (T) this;
        else
            return null;
    }

    /**
     * Same as access, but throws IllegalArgumentException naming the simple class name instead of
     * returning null.
     */
    public <T> T get(Class<T> instrumentation) {
        final T result = access(instrumentation);
        if (result == null)
            throw new IllegalArgumentException(
                    "Trying to access non-existent instrumentation [" + instrumentation.getSimpleName() + "]");
        return result;
    }
}
