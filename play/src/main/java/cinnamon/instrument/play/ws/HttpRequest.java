/*
 * Exposes an outgoing request's URI and method to instrumentation clientRequest hooks, and lets
 * them add headers.
 */
package cinnamon.instrument.play.ws;

public interface HttpRequest {

  Uri getUri();

  String getMethod();

  void addHeader(String name, String value);
}
