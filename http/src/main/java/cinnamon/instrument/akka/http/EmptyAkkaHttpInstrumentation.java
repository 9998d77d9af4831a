/*
 * Supplies a do-nothing implementation of every callback, so a subclass overrides only the events
 * it cares about. Most context-producing callbacks return EMPTY_CONTEXT and the end-of-lifecycle
 * callbacks do nothing. The two modifying callbacks hand back the request or response unchanged,
 * which leaves it intact when this instrumentation sits in an ensemble chain. It reports itself
 * enabled, with path directive mapping off.
 */
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import java.net.InetSocketAddress;

import scala.util.Try;

public abstract class EmptyAkkaHttpInstrumentation extends AkkaHttpInstrumentation {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isPathDirectiveMappingEnabled() {
        // A subclass must override this to opt into path directive mapping; an ensemble turns
        // mapping on if any member does.
        return false;
    }

    //
    // Client
    //

    @Override
    public Object clientPoolStarted(String remoteHost, int remotePort, String settings, int concurrency) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void clientPoolStopped(Object poolContext) {
    }

    @Override
    public Object clientRequest(HttpRequest request, String prefix) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object clientRequestDispatched(HttpRequest request, Object requestContext, Object poolContext) {
        // Passes the request context through rather than returning EMPTY_CONTEXT, so whatever a
        // subclass returns from clientRequest becomes the dispatched context unless this method is
        // also overridden.
        return requestContext;
    }

    @Override
    public HttpRequest clientModifyRequest(HttpRequest request, Object requestContext) {
        return request;
    }

    @Override
    public Object clientResponse(HttpRequest request, Try<HttpResponse> maybeResponse, Object requestContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void clientResponseCompleted(Object responseContext) {
    }

    //
    // Server
    //

    @Override
    public Object serverBound(InetSocketAddress localAddress) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void serverUnbound(InetSocketAddress localAddress, Object bindContext) {
    }

    @Override
    public Object serverConnectionStarted(InetSocketAddress localAddress, InetSocketAddress remoteAddress, Object bindContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void serverConnectionEnded(InetSocketAddress localAddress, InetSocketAddress remoteAddress, Object connContext) {
    }

    @Override
    public Object serverRequest(HttpRequest request, Object connContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object serverRequestSuspended(HttpRequest request, Object requestContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object serverRequestResumed(HttpRequest request, Object requestSuspendedContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public HttpResponse serverResponse(HttpResponse response, String matchedPath, Object requestContext, Object requestResumedContext) {
        return response;
    }

    @Override
    public void serverRequestCompleted(HttpRequest request, Object serverContext) {
    }
}
