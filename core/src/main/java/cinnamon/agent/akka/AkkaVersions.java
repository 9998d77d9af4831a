/*
 * Akka version thresholds compared with compareTo against the detected Akka version. selectFor
 * uses them to bound the ranges that pick SPI jars, and adders use them to choose method
 * descriptors that differ between releases.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.Version;

public final class AkkaVersions {
  private AkkaVersions() {}

  public static final Version AKKA_23_VERSION = new Version("2.3");
  public static final Version AKKA_24_VERSION = new Version("2.4");
  /**
   * Used with <= in selectFor, so 2.4.10 itself still gets the akka2410 jars.
   */
  public static final Version AKKA_2410_VERSION = new Version("2.4.10");
  public static final Version AKKA_2414_VERSION = new Version("2.4.14");
  public static final Version AKKA_2416_VERSION = new Version("2.4.16");
  public static final Version AKKA_25_VERSION = new Version("2.5");
  public static final Version AKKA_255_VERSION = new Version("2.5.5");
  public static final Version AKKA_256_VERSION = new Version("2.5.6");
  public static final Version AKKA_257_VERSION = new Version("2.5.7");
  public static final Version AKKA_258_VERSION = new Version("2.5.8");
  public static final Version AKKA_2510_VERSION = new Version("2.5.10");
  public static final Version AKKA_2514_VERSION = new Version("2.5.14");
  public static final Version AKKA_26_VERSION = new Version("2.6");
}
