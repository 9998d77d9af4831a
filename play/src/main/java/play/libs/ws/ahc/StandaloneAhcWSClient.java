/*
 * Connects an async HTTP client to an optional PlayWSInstrumentation hook. clientCreated looks the
 * hook up from the materializer and keeps the context it returns. execute lets the hook see each
 * request, and possibly add headers, before the request is sent. aroundClose reports the client's
 * destruction once. Responses complete a Scala promise through AsyncCompletionHandlerImpl and are
 * returned as a Java CompletionStage.
 */
package play.libs.ws.ahc;

import akka.stream.Materializer;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import play.libs.ws.StandaloneWSClient;
import play.libs.ws.StandaloneWSRequest;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.common.InstrumentedAhcWSClient;
import play.libs.ws.ahc.impl.AsyncCompletionHandlerImpl;
import play.libs.ws.ahc.impl.HttpRequestImpl;
import play.shaded.ahc.org.asynchttpclient.AsyncHttpClient;
import play.shaded.ahc.org.asynchttpclient.Request;

import scala.compat.java8.FutureConverters;
import scala.concurrent.Promise;
import scala.concurrent.Promise$;

public class StandaloneAhcWSClient implements StandaloneWSClient {
    private final AsyncHttpClient asyncHttpClient;

    public StandaloneAhcWSClient(AsyncHttpClient asyncHttpClient) {
        this.asyncHttpClient = asyncHttpClient;
    }

    @Override
    public Object getUnderlying() {
        return null;
    }

    @Override
    public StandaloneWSRequest url(String url) {
        return null;
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Stays null when no instrumentation was found, and every use checks for that.
     */
    public PlayWSInstrumentation cnmInstrumentation = null;
    /**
     * Context returned by clientCreated, passed back to the hook for each request and at
     * destruction.
     */
    private Object clientContext;
    /**
     * Guarded by the lock in aroundClose; clientCreated sets it back to false so the client can be
     * reported again.
     */
    private volatile boolean _closed = false;

    public void clientCreated(
            AsyncHttpClient asyncHttpClient,
            Materializer materializer) {
        this.cnmInstrumentation = InstrumentedAhcWSClient.findInstrumentation(materializer);
        if(this.cnmInstrumentation != null) {
            this.clientContext = this.cnmInstrumentation.clientCreated();
        }
        _closed = false;
    }

    CompletionStage<StandaloneWSResponse> execute(Request request) {
        final Promise<StandaloneWSResponse> scalaPromise = Promise$.MODULE$.apply();
        // Reads the field once so that registering the request and completing it use the same
        // hook, even if clientCreated replaces it meanwhile.
        final PlayWSInstrumentation instrumentation = cnmInstrumentation;
        Object requestContext = null;
        final HttpRequestImpl cnmRequest = new HttpRequestImpl(request);

        if (instrumentation != null) {
            requestContext = instrumentation.clientRequest(cnmRequest, clientContext);
        }

        try {
            // getRequest is called after clientRequest, so any headers the hook added go into the
            // request that is sent.
            asyncHttpClient.executeRequest(cnmRequest.getRequest(),
                    new AsyncCompletionHandlerImpl(scalaPromise, instrumentation, requestContext));
        } catch (RuntimeException exception) {
            // A synchronous RuntimeException becomes a failed stage instead of escaping to the
            // caller.
            scalaPromise.failure(exception);
        }

        return FutureConverters.toJava(scalaPromise.future());
    }

    public void aroundClose() throws IOException {
        try {
            // The finally block runs the teardown even if callVoid throws.
            OriginalMethod.callVoid();
        } finally {
            boolean callClose = false;
            // Only call instrumentation if this client instance is still open:
            synchronized (this) {
                callClose = !_closed;
                _closed = true;
            }
            if (callClose && cnmInstrumentation != null) {
                cnmInstrumentation.clientDestroyed(clientContext);
            }
        }
    }
}
