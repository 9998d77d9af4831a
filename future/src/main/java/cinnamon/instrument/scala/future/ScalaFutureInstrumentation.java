/*
 * Builds the Scala Future instrumentation named in the loaded config by calling a static create
 * method on that class through reflection, and falls back to the no-op instrumentation when
 * creation fails or is disabled. The CONFIG and LOG statics are set up at class load, and
 * createFromConfig feeds the configured class names through the createFor overloads down to
 * createInstrumentation. Static helpers (access, exists, get, isEnabled) find the installed
 * instrumentation through the Promise companion and narrow it by type with accessByClass.
 * Subclasses implement the lifecycle hooks, several of which return context objects that other
 * hooks take back as metadata.
 */
package cinnamon.instrument.scala.future;

import cinnamon.shaded.config.CinnamonConfig;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.logging.LoggingProvider;
import cinnamon.shaded.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.impl.Promise$;

public abstract class ScalaFutureInstrumentation {
    /**
     * Null is the "no context" value: hooks return it and later hooks must accept it.
     */
    public static final Object EMPTY_CONTEXT = null;

    /**
     * Config key for the log level; its string is turned into a LogLevel by LogLevel.fromString.
     */
    public static final String LOGLEVEL_SETTING = "cinnamon.loglevel";
    /**
     * Config key holding a list of instrumentation class names; when it is absent, the list is
     * empty and the no-op instrumentation is chosen.
     */
    public static final String INSTRUMENTATIONS_SETTING = "cinnamon.scala.future.instrumentations";

    /**
     * CONFIG is initialised before LOG because createLogger reads CONFIG; reordering these fields
     * would make createLogger see a null CONFIG.
     */
    private static final Config CONFIG = loadConfig();
    private static final Logger LOG = createLogger();

    /**
     * A create method can throw this to mean disabled rather than broken; createFor then logs a
     * non-empty message at info, stays silent on an empty one, and switches to the no-op
     * instrumentation.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    /**
     * Runs as the CONFIG initialiser during class loading, using the class loader that loaded this
     * class.
     */
    public static Config loadConfig() {
        return CinnamonConfig.load(ScalaFutureInstrumentation.class.getClassLoader());
    }
    public static Logger createLogger() {
        LogLevel logLevel = LogLevel.INFO;
        if (CONFIG.hasPath(LOGLEVEL_SETTING)) {
            // Overrides the INFO default only when the setting is present.
            logLevel = LogLevel.fromString(CONFIG.getString(LOGLEVEL_SETTING));
        }
        LoggingProvider provider = new DefaultStandardOutLoggingProvider(logLevel);
        return provider.get(ScalaFutureInstrumentation.class.getSimpleName());
    }
    /**
     * Returns the list exactly as the config gives it, or an empty list when the path is missing.
     */
    public static List<String> configuredInstrumentations(Config config) {
        List<String> list;

        if (config.hasPath(INSTRUMENTATIONS_SETTING)) {
            list = config.getStringList(INSTRUMENTATIONS_SETTING);
        }
        else {
            list = Collections.emptyList();
        }
        return list;
    }
    /**
     * Uses the static CONFIG both for the name list and as the config handed to the chosen create
     * method.
     */
    public static ScalaFutureInstrumentation createFromConfig() {
        ClassLoader classLoader = ScalaFutureInstrumentation.class.getClassLoader();
        return createFor(
            configuredInstrumentations(CONFIG), CONFIG, classLoader
        );
    }
    /**
     * For example, ["a.B"] loads a.B directly, while ["a.B", "c.D"] loads the ensemble class
     * instead.
     */
    public static ScalaFutureInstrumentation createFor(
        List<String> instrumentations, Config config, ClassLoader classLoader
    ) {
        // No names gives the no-op instrumentation, one name is loaded directly, and several go
        // through the ensemble, which reads the list again from config.
        switch (instrumentations.size()) {
            case 0:
                return createFor(
                    "cinnamon.instrument.scala.future.NoScalaFutureInstrumentation", config, classLoader
                );
            case 1:
                return createFor(instrumentations.get(0), config, classLoader);
            default:
                return createFor(
                    "cinnamon.instrument.scala.future.ScalaFutureEnsemble", config, classLoader
                );
        }
    }
    /**
     * Supplies ScalaFutureMetadata.DEFAULT as the metadata argument.
     */
    public static ScalaFutureInstrumentation createFor(String instrumentation, Config config, ClassLoader classLoader) {
        return createFor(instrumentation, config, ScalaFutureMetadata.DEFAULT, classLoader);
    }
    public static ScalaFutureInstrumentation createFor(
        String instrumentation, Config config, ScalaFutureMetadata metadata, ClassLoader classLoader
    ) {
        // Each argument is paired with its declared type, so reflection can match create methods
        // by parameter type and not by the runtime class of the value.
        List<Pair<Class<?>, Object>> args = Arrays.asList(
            Pair.of(Config.class, config),
            Pair.of(ScalaFutureMetadata.class, metadata),
            Pair.of(ClassLoader.class, classLoader)
        );
        // Stays null only if both the requested instrumentation and the no-op fallback fail.
        ScalaFutureInstrumentation result = null;
        // Failures to find or call a create method are logged only at debug level.
        Consumer<String> onError = msg -> LOG.debug(msg);
        try {
            // The inner try handles failure of the requested class by falling back; the outer try
            // catches failure of the fallback itself.
            try {
                result = createInstrumentation(classLoader, instrumentation, args, onError);
            }
            catch (DisabledException e) {
                String message = e.getMessage();
                if (message.length() > 0) {
                    LOG.info("Scala Future instrumentation is disabled. " + message);
                }
                result = createNoInstrumentation(classLoader, onError);
            }
            catch (Throwable e) {
                LOG.warn("Cannot create Scala Future instrumentation. " + e.getMessage());
                result = createNoInstrumentation(classLoader, onError);
            }
        }
        catch (Throwable e) {
            // Reached only when the no-op fallback also threw, so this method returns null.
            LOG.error("Unable to create any Scala Future instrumentation. " + e.getMessage());
        }
        return result;
    }
    private static ScalaFutureInstrumentation createInstrumentation(
        ClassLoader classLoader, String className, List<Pair<Class<?>, Object>> args, Consumer<String> onError
    ) throws Throwable {
        // Calls the first static create method on the named class that matches these args and
        // whose result is a ScalaFutureInstrumentation; an empty result becomes
        // NoSuchMethodException.
        Optional<ScalaFutureInstrumentation> result = Reflective.callFirstStaticMethod(
            classLoader, className, "create", args, ScalaFutureInstrumentation.class, onError
        );
        if (!result.isPresent()) {
            throw new NoSuchMethodException(
                String.format("Cannot create ScalaFutureInstrumentation with method [%s.create]", className)
            );
        }
        return result.get();
    }
    /**
     * Passes an empty argument list instead of config, metadata and class loader.
     */
    private static ScalaFutureInstrumentation createNoInstrumentation(
        ClassLoader classLoader, Consumer<String> onError
    ) throws Throwable {
        return createInstrumentation(
            classLoader, "cinnamon.instrument.scala.future.NoScalaFutureInstrumentation",
            Collections.emptyList(), onError
        );
    }

    /**
     * For example, with nothing installed, access(X.class) returns null; with an installed
     * instance that is an X, it returns that instance cast to X.
     */
    public static <T> T access(Class<T> cls) {
        // The installed instrumentation is read from the Promise companion and may be null, so
        // every lookup returns null in that case.
        ScalaFutureInstrumentation instrumentation = Promise$.MODULE$.cnmInstrumentation();
        if (instrumentation != null)
            return instrumentation.<T>accessByClass(cls);
        return null;
    }
    /**
     * True only when an instrumentation is installed and accessByClass gives a non-null result for
     * cls.
     */
    public static <T> boolean exists(Class<T> cls) {
        return access(cls) != null;
    }
    /**
     * Same as access but throws IllegalArgumentException instead of returning null.
     */
    public static <T> T get(Class<T> cls) {
        T result = access(cls);
        if (result != null)
            return result;
        else
            throw new IllegalArgumentException(
                "Trying to access non-existent instrumentation [" + cls.getSimpleName() + "]"
            );
    }
    /**
     * False when nothing is installed or when the installed instrumentation reports enabled() as
     * false.
     */
    public static boolean isEnabled() {
        ScalaFutureInstrumentation instrumentation = access(ScalaFutureInstrumentation.class);
        return instrumentation != null && instrumentation.enabled();
    }

    /**
     * Gives this object when it is an instance of cls, so a lookup by this base class always
     * matches the instance itself.
     */
    public <T> T accessByClass(Class<T> cls) {
        if (cls.isInstance(this)) {
            return cls.cast(this);
        }
        else {
            return null;
        }
    }
    /**
     * Members returning false are dropped by the ensemble when it is built.
     */
    public boolean enabled() {
        return true;
    }
    public abstract void futureCreated(Future<?> f);
    /**
     * Hooks that return Object give a context value, which may be EMPTY_CONTEXT.
     */
    public abstract Object futureCompleting(Future<?> f);
    public abstract Object futureRunnableScheduled(Future<?> f, ExecutionContext ctx);
    public abstract Object futureRunnableStarted(Future<?> f, ExecutionContext ctx, Object metadata);
    public abstract void futureRunnableCompleted(Future<?> f, ExecutionContext ctx, Object metadata);
    public abstract Object futureCallbackAdded(Future<?> f, ExecutionContext ctx);
    /**
     * Takes two separate context values: the metadata and the callback's own metadata.
     */
    public abstract Object futureCallbackScheduled(
        Future<?> source, ExecutionContext ctx, Object metadata, Object callbackMetadata
    );
    public abstract Object futureCallbackStarted(Future<?> f, ExecutionContext ctx, Object metadata);
    public abstract void futureCallbackCompleted(Future<?> f, ExecutionContext ctx, Object metadata);
    /**
     * Unlike the other callback hooks, the synchronous callback hooks take no ExecutionContext.
     */
    public abstract Object futureSyncCallbackStarted(Future<?> source, Object metadata);
    public abstract void futureSyncCallbackCompleted(Future<?> source, Object metadata);
}
