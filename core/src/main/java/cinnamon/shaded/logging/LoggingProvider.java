package cinnamon.shaded.logging;

/**
 * Hands out named loggers.
 */
public interface LoggingProvider {
  Logger get(String name);
}
