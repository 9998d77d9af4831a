package cinnamon.instrument.akka.http;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import scala.util.Try;

/**
 * Interface defining the contract to enable instrumentation of the HTTP module of Akka.
 *
 * Instrumentation consists of a number of callbacks called by Cinnamon single events,
 * such as sending or receiving an HTTP request from a client or from a server.
 * Most of the callbacks take a {@code context} parameter to provide some contextual
 * data related to that event.
 */
public abstract class AkkaHttpInstrumentation {

    // Creation of the instrumentation.

    public final static Object EMPTY_CONTEXT = null;

    /**
     * Config key holding the list of fully qualified instrumentation class names read by
     * AkkaHttpEnsemble.create.
     */
    public final static String CONFIG_PATH = "akka.http.instrumentations";

    public final static String NO_INSTR_FQCN = "cinnamon.instrument.akka.http.NoAkkaHttpInstrumentation";

    public final static String ENSEMBLE_FQCN = "cinnamon.instrument.akka.http.AkkaHttpEnsemble";

    public static final class DisabledException extends Exception {

        public DisabledException(String what) {
            super(what);
        }

    }

    /**
     * Picks the factory class from the number of names: none gives the no-op class, one gives that
     * class directly, and more give the ensemble, which rereads the list from config itself.
     */
    public static AkkaHttpInstrumentation create(List<String> fqcns, ActorSystem system) {
        switch (fqcns.size()) {
            case 0:  return create(NO_INSTR_FQCN, system);
            case 1:  return create(fqcns.get(0), system);
            default: return create(ENSEMBLE_FQCN, system);
        }
    }

    /**
     * Reflectively calls a static create on the named class with the ActorSystem. It never throws:
     * on a disabled or failed instrumentation it falls back to the no-op class. It returns null
     * only when that fallback fails too, and that case is logged at error level.
     */
    public static AkkaHttpInstrumentation create(String fqcn, ActorSystem system) {
        BusLogging log = new BusLogging(system.eventStream(), fqcn, AkkaHttpInstrumentation.class);
        ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
        List<Pair<Class<?>, Object>> typedParams = Arrays.asList(Pair.of(ActorSystem.class, system));

        AkkaHttpInstrumentation instr = null;

        Consumer<String> logger = (String msg) -> log.debug(msg);

        try {
            try {
                instr = createInstrumentation(loader, fqcn, typedParams, logger);
            } catch (DisabledException e) {
                // A DisabledException with an empty message is a silent opt-out, as thrown by the
                // ensemble when nothing is enabled. Only a non-empty reason is logged.
                String message = e.getMessage();
                if (message.length() > 0) {
                    log.info("Akka http instrumentation is disabled. {}", message);
                }
                // The fallback can throw as well, which is why everything sits inside a second
                // try.
                instr = createNoInstrumentation(loader, logger);
            } catch (Throwable t) {
                log.warning("Cannot create akka http instrumentation. {}", t.getMessage());
                instr = createNoInstrumentation(loader, logger);
            }
        } catch (Throwable t) {
            log.error("Unable to create any akka http instrumentation. {}", t.getMessage());
        }

        return instr;
    }

    private static AkkaHttpInstrumentation createInstrumentation(
            ClassLoader loader, String fqcn, List<Pair<Class<?>, Object>> params, Consumer<String> logger) throws Throwable {
        // The Optional is empty when no matching static create could be called. That case becomes
        // a NoSuchMethodException, so the caller takes the warning and fallback path.
        Optional<AkkaHttpInstrumentation> instr = Reflective.callFirstStaticMethod(
                loader, fqcn, "create", params, AkkaHttpInstrumentation.class, logger);
        if (instr.isPresent()) {
            return instr.get();
        } else {
            throw new NoSuchMethodException(String.format("Could not create AkkaHttpInstrumentation with method [%s.create]", fqcn));
        }
    }

    private static AkkaHttpInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> logger) throws Throwable {
        // The no-op class is created with no parameters, unlike other classes, which receive the
        // ActorSystem.
        return createInstrumentation(loader, NO_INSTR_FQCN, Collections.emptyList(), logger);
    }

    /**
     * Get the {@link AkkaHttpInstrumentation} from the {@link HttpExt}.
     *
     * If there is no instrumentation of type {@link AkkaHttpInstrumentation}
     * then {@code null} is returned.
     *
     * @param http the akka http extension to access the instrumentation from.
     */
    public static <T> T access(HttpExt http, Class<T> instr) {
        if (http == null) {
            return null;
        } else {
            // Delegates to the extension's instrumentation, which for an ensemble searches its
            // members as well.
            return http.cnmInstrumentation().access(instr);
        }
    }

    /**
     * Check if there is an {@link AkkaHttpInstrumentation} of type {@code instr}
     * in the passed {@link HttpExt}.
     *
     * @param instr the class of the instrumentation to check.
     */
    public static <T> boolean exists(HttpExt http, Class<T> instr) {
        return access(http, instr) != null;
    }

    /**
     * Get the {@link AkkaHttpInstrumentation} from the {@link HttpExt}.
     *
     * If there is no instrumentation of type {@link AkkaHttpInstrumentation} an
     * {@code IllegalArgumentException} exception is thrown.
     *
     * @param instr type of instrumentation to get, such as {@link AkkaHttpInstrumentation}.
     * @param http the akka http extension to access the instrumentation from.
     */
    public static <T> T get(HttpExt http, Class<T> instr) {
        T result = access(http, instr);
        if (result == null) {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + instr.getSimpleName() + "]");
        } else {
            return result;
        }
    }

    /**
     * Check if Akka http instrumentation is enabled, which means
     * that there is something useful to instrument Akka HTTP
     */
    public static boolean isEnabled(HttpExt http) {
        AkkaHttpInstrumentation instr = AkkaHttpInstrumentation.access(http, AkkaHttpInstrumentation.class);
        // Returns false when http is null or no instrumentation is found.
        return instr != null && instr.isEnabled();
    }

    // Generic method used by Cinnamon Ensemble.

    public <T> T access(Class<T> type) {
        // The default access matches only this object. Ensembles override it to search their
        // members.
        if (type.isInstance(this)) {
            return (T) this;
        } else {
            return null;
        }
    }

    public <T> T get(Class<T> instr) {
        T result = access(instr);
        if (result == null) {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + instr.getSimpleName() + "]");
        } else {
            return result;
        }
    }

    //
    // Instrumentation callbacks, which are called when a single event is fired by Cinnamon.
    //

    public abstract boolean isEnabled();

    public abstract boolean isPathDirectiveMappingEnabled();

    // Client

    /**
     * Called when an HTTP pool has been started.
     *
     * @param remoteHost the remote address of the pool
     * @param remotePort the remote port of the pool
     * @param settings the pool settings
     * @param concurrency the concurrency of the pool
     * @return an object that will be passed to {@code clientPoolStopped(..)} when the pool is stopped
     */
    public abstract Object clientPoolStarted(String remoteHost, int remotePort, String settings, int concurrency);

    /**
     * Called when an HTTP pool has been stopped.
     *
     * @param context the object returned by the previous {@code clientPoolStarted(..)}
     */
    public abstract void clientPoolStopped(Object context);

    /**
     * Called when the request is going to be sent by the client.
     *
     * @param request the sent request
     * @param prefix static prefix to be used by this client
     * @return an object that will be passed to other callbacks while the request is being processed
     */
    public abstract Object clientRequest(HttpRequest request, String prefix);

    /**
     * Called when a client request is dispatched via a pool connection.
     *
     * @param request the dispatched request
     * @param requestContext the object returned by the previous {@code clientRequest(..)}
     * @param poolContext the object returned by the previous {@code clientPoolStarted(..)}
     * @return an object that will be passed to other callbacks while the request is being processed
     */
    public abstract Object clientRequestDispatched(HttpRequest request, Object requestContext, Object poolContext);

    /**
     * Called when a client request is about to get sent by the pool connection.
     *
     * Instrumentation callbacks have the possibility to
     * inspect and modify the request before going out.
     *
     * @param request the request sent to the pool connection
     * @param context the object returned by the previous {@code clientRequest(..)}
     * @return the request to send instead of the original one
     */
    public abstract HttpRequest clientModifyRequest(HttpRequest request, Object context);

    /**
     * Called when a request has been sent to the client.
     *
     * @param request the sent request
     * @param maybeResponse the received response (a {@code Failure} if something went wrong)
     * @param context the object returned by the previous {@code clientRequest(..)}
     * @return an object that will be passed to other callbacks while the response is being processed
     */
    public abstract Object clientResponse(HttpRequest request, Try<HttpResponse> maybeResponse, Object context);

    /**
     * Called when a request has been fully processed by the client.
     *
     * @param clientContext the object returned by the previous {@code clientResponse(..)}
     */
    public abstract void clientResponseCompleted(Object clientContext);

    // Server

    /**
     * Called when an HTTP server has been bound to a local port.
     *
     * @param localAddress the address that has been bound
     * @return an object that will be passed to {@code serverUnbound(..)} when the server is stopped
     */
    public abstract Object serverBound(InetSocketAddress localAddress);

    /**
     * Called when an HTTP server bound to a local port has been stopped.
     *
     * @param localAddress the local address of the port that has been bound
     * @param context the object returned by the previous {@code serverBound(..)}
     */
    public abstract void serverUnbound(InetSocketAddress localAddress, Object context);

    /**
     * Called when a new connection is accepted by the server.
     *
     * @param localAddress the local address of the server
     * @param remoteAddress the address of the connected client
     * @param context the object returned by the previous {@code serverBound(..)}
     * @return an object that will be passed to {@code serverConnectionEnded(..)} when the connection is terminated
     */
    public abstract Object serverConnectionStarted(InetSocketAddress localAddress, InetSocketAddress remoteAddress, Object context);

    /**
     * Called when a connection is terminated by the server.
     *
     * @param localAddress the local address of the server
     * @param remoteAddress the address of the connected client
     * @param context the object returned by the previous {@code serverConnectionStarted(..)}
     */
    public abstract void serverConnectionEnded(InetSocketAddress localAddress, InetSocketAddress remoteAddress, Object context);

    /**
     * Called when a request has been received from the client.
     *
     * @param request the received request
     * @param context the object returned by the previous {@code serverConnectionStarted(..)}
     * @return an object that will be passed to other callbacks while the request is being processed
     */
    public abstract Object serverRequest(HttpRequest request, Object context);

    /**
     * Called when the processing of a request is suspended.
     *
     * @param request the received request
     * @param context the object returned by the previous {@code serverRequest(..)}
     * @return an object that will be passed to the next {@code serverRequestResumed(..)}
     */
    public abstract Object serverRequestSuspended(HttpRequest request, Object context);

    /**
     * Called when the processing of a request is resumed.
     *
     * @param request the received request
     * @param context the object returned by the previous {@code serverRequestSuspended(..)}
     * @return an object that will be passed to other callbacks while the request is being processed
     */
    public abstract Object serverRequestResumed(HttpRequest request, Object context);

    /**
     * Called when the response is going to be sent to the client.
     *
     * @param response the response to be sent
     * @param matchedPath the matched path for the current request
     * @param requestContext the object returned by the previous {@code serverRequest(..)}
     * @param responseContext the object returned by the previous {@code serverRequestResumed(..)}
     * @return the response to be sent instead of the original one
     */
    public abstract HttpResponse serverResponse(HttpResponse response, String matchedPath, Object requestContext, Object responseContext);

    /**
     * Called when the processing of the request has been completed by the server.
     *
     * @param request the request that has been completed
     * @param context the context of the request
     */
    public abstract void serverRequestCompleted(HttpRequest request, Object context);
}
