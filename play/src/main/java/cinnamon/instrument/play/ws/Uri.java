package cinnamon.instrument.play.ws;

/**
 * The URI of a WS request.
 */
public interface Uri {

  String getScheme();

  String getUserInfo();

  String getHost();

  int getPort();

  String getPath();

  String getQuery();

  /**
   * The whole URI as a URL string.
   */
  String toUrl();
}
