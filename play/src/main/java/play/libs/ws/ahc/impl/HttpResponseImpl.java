/*
 * Wraps either a finished response or the Throwable that took its place, so instrumentation can
 * read the status and headers the same way in both cases. Each constructor sets one field and
 * nulls the other.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpResponse;

import java.util.Iterator;
import java.util.Map;

import play.shaded.ahc.org.asynchttpclient.Response;

public class HttpResponseImpl implements HttpResponse {
    private Response response;
    private Throwable throwable;

    public HttpResponseImpl(Response response) {
        this.response = response;
        this.throwable = null;
    }

    public HttpResponseImpl(Throwable throwable) {
        this.response = null;
        this.throwable = throwable;
    }

    public boolean isResponse() {
        return response != null;
    }

    public int getResponseCode() {
        if (response != null) {
            return response.getStatusCode();
        }
        // A value of -1 means there is no response, as when the wrapper holds a failure.
        return -1;
    }

    public Throwable getException() {
        return throwable;
    }

    public String getHeader(String name) {
        return isResponse() ? response.getHeader(name) : null;
    }

    public Iterator<Map.Entry<String, String>> getHeaders() {
        if (isResponse()) {
            return response.getHeaders().iterator();
        }
        // On failure, callers get an empty iteration instead of null.
        return EmptyIterator.INSTANCE;
    }

    /**
     * Shared and stateless: hasNext is always false, so loops end at once; next returns null
     * rather than throwing.
     */
    public static final class EmptyIterator implements Iterator<Map.Entry<String, String>> {
        public static final EmptyIterator INSTANCE = new EmptyIterator();

        private EmptyIterator() {
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Map.Entry<String, String> next() {
            return null;
        }
    }
}
