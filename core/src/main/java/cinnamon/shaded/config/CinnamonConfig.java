package cinnamon.shaded.config;

import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;

/**
 * Loads the application's configuration (application.conf, reference.conf and system properties)
 * with the agent's own copy of Typesafe Config.
 */
public final class CinnamonConfig {

  private CinnamonConfig() {
  }

  public static Config load(ClassLoader classLoader) {
    return ConfigFactory.load(classLoader);
  }
}
