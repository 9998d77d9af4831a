/*
 * Presents a request to the instrumentation as an HttpRequest. The request is copied into a
 * RequestBuilder only when a header is first added, so getRequest returns the unchanged request if
 * nothing was added.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.Uri;

import play.shaded.ahc.org.asynchttpclient.Request;
import play.shaded.ahc.org.asynchttpclient.RequestBuilder;

public class HttpRequestImpl implements HttpRequest {
    private final Request underlying;
    private RequestBuilder builder;
    private volatile Uri uri;

    public HttpRequestImpl(Request underlying) {
        this.builder = null;
        this.uri = null;
        this.underlying = underlying;
    }

    @Override
    public Uri getUri() {
        // Built lazily; concurrent first calls may each create a UriImpl, and the last write wins.
        if (uri == null) {
            uri = new UriImpl(underlying.getUri());
        }
        return uri;
    }

    @Override
    public String getMethod() {
        return underlying.getMethod();
    }

    @Override
    public void addHeader(String name, String value) {
        if (builder == null) {
            builder = new RequestBuilder(underlying);
        }
        builder.addHeader(name, value);
    }

    public Request getRequest() {
        if (builder == null) {
            return underlying;
        }
        // Each call builds a new Request that holds every header added so far.
        return builder.build();
    }
}
