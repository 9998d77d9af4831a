package cinnamon.instrument.play.ws;

import java.util.Iterator;
import java.util.Map;

/**
 * The outcome of a WS request: a response, or the exception that ended the request.
 */
public interface HttpResponse {

  boolean isResponse();

  /**
   * The status code, or -1 when the request failed.
   */
  int getResponseCode();

  /**
   * The exception that ended the request, or null for a response.
   */
  Throwable getException();

  String getHeader(String name);

  Iterator<Map.Entry<String, String>> getHeaders();
}
