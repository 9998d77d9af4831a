package cinnamon.shaded.logging;

/**
 * Gives loggers at one level that print to System.out, and errors to System.err.
 */
public final class DefaultStandardOutLoggingProvider implements LoggingProvider {

  private final LogLevel logLevel;

  public DefaultStandardOutLoggingProvider(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  @Override
  public Logger get(String name) {
    return new StandardOutLogger(logLevel, name, System.out, System.err);
  }
}
