/*
 * Built with the request's promise, the WS instrumentation (null when none) and a request context.
 * When the client delivers a response or a throwable, the handler wraps it in HttpResponseImpl and
 * reports it with clientResponse, passing the request context. It then completes the promise, and
 * in a finally block calls clientResponseCompleted with the context clientResponse returned. So
 * completion is reported even if completing the promise throws.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.StandaloneAhcWSResponse;
import play.shaded.ahc.org.asynchttpclient.AsyncCompletionHandler;
import play.shaded.ahc.org.asynchttpclient.Response;
import scala.concurrent.Promise;

/**
 * Completes the promise of a Java WS request when its response or failure arrives, and reports
 * the outcome to the instrumentation, which may be null.
 */
public class AsyncCompletionHandlerImpl extends AsyncCompletionHandler<Response> {
    private final Promise<StandaloneWSResponse> result;
    private final PlayWSInstrumentation instrumentation;
    /**
     * Given to clientResponse as the context of the request this handler answers.
     */
    private final Object requestContext;

    public AsyncCompletionHandlerImpl(Promise<StandaloneWSResponse> result, PlayWSInstrumentation instrumentation, Object requestContext) {
        this.result = result;
        this.instrumentation = instrumentation;
        this.requestContext = requestContext;
    }

    @Override
    public Response onCompleted(Response response) {
        // Stays null without instrumentation, and is then never used.
        Object context = null;
        if (instrumentation != null) {
            context = instrumentation.clientResponse(new HttpResponseImpl(response), requestContext);
        }
        try {
            // Promise.success throws IllegalStateException if the promise is already complete; the
            // finally block still runs.
            result.success(new StandaloneAhcWSResponse(response));
        } finally {
            if (instrumentation != null) {
                instrumentation.clientResponseCompleted(context);
            }
        }
        // The response is returned unchanged as the handler's result.
        return response;
    }

    @Override
    public void onThrowable(Throwable t) {
        Object context = null;
        if (instrumentation != null) {
            context = instrumentation.clientResponse(new HttpResponseImpl(t), requestContext);
        }
        try {
            // The future fails with the same throwable that was reported.
            result.failure(t);
        } finally {
            if (instrumentation != null) {
                instrumentation.clientResponseCompleted(context);
            }
        }
    }
}
