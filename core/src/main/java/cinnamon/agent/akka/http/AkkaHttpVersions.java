/*
 * Version thresholds that HttpExtInstrumenter uses to pick the bind method descriptor (10.0.11)
 * and the HttpExt constructor parameters (10.1.0).
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Version;

/**
 * Known Akka HTTP versions.
 */
public final class AkkaHttpVersions {
  public static final Version AKKA_HTTP_10011_VERSION = new Version("10.0.11");
  public static final Version AKKA_HTTP_10100_VERSION = new Version("10.1.0");

  private AkkaHttpVersions() { }
}
