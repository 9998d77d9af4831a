/*
 * Adapts the shaded async HTTP client's URI to the instrumentation's Uri interface. Each getter
 * reads straight from the wrapped object, with no copying or caching.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.Uri;

/**
 * The URI of a WS request, read from the async HTTP client's URI.
 */
public class UriImpl implements Uri {
    /**
     * Must be non-null: every method dereferences it.
     */
    private final play.shaded.ahc.org.asynchttpclient.uri.Uri underlying;

    public UriImpl(play.shaded.ahc.org.asynchttpclient.uri.Uri underlying) {
        this.underlying = underlying;
    }

    @Override
    public String getScheme() {
        return underlying.getScheme();
    }

    @Override
    public String getUserInfo() {
        return underlying.getUserInfo();
    }

    @Override
    public String getHost() {
        return underlying.getHost();
    }

    @Override
    public int getPort() {
        return underlying.getPort();
    }

    @Override
    public String getPath() {
        return underlying.getPath();
    }

    @Override
    public String getQuery() {
        return underlying.getQuery();
    }

    @Override
    public String toUrl() {
        return underlying.toUrl();
    }

    @Override
    public String toString() {
        // Returns the same string as toUrl, so a printed Uri shows the full URL.
        return toUrl();
    }
}
