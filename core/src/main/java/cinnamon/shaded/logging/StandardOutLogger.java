/*
 * Writes one formatted line per message to the given streams. It reports a level as enabled by
 * comparing numeric level values. The output methods do not check the configured level themselves.
 * The date format is kept per thread.
 */
package cinnamon.shaded.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger that prints to the given PrintStreams, sending error messages to the error stream.
 */
public class StandardOutLogger implements Logger {

  private final LogLevel logLevel;
  private final String name;
  private final PrintStream out;
  private final PrintStream err;

  /**
   * A SimpleDateFormat is not thread-safe, so each logging thread gets its own.
   */
  private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"));

  private static final String LEFT_BLOCK = "[";
  private static final String MIDDLE_BLOCK = "] [";
  private static final String RIGHT_BLOCK = "] ";

  public StandardOutLogger(LogLevel logLevel, String name, PrintStream out, PrintStream err) {
    this.logLevel = logLevel;
    this.name = name;
    this.out = out;
    this.err = err;
  }

  @Override
  public boolean isTraceEnabled() {
    // A level counts as enabled when the configured level's value is at least that level's value;
    // the other enabled checks use the same comparison.
    return logLevel.getValue() >= LogLevel.TRACE.getValue();
  }

  @Override
  public boolean isDebugEnabled() {
    return logLevel.getValue() >= LogLevel.DEBUG.getValue();
  }

  @Override
  public boolean isInfoEnabled() {
    return logLevel.getValue() >= LogLevel.INFO.getValue();
  }

  @Override
  public boolean isWarnEnabled() {
    return logLevel.getValue() >= LogLevel.WARN.getValue();
  }

  @Override
  public boolean isErrorEnabled() {
    return logLevel.getValue() >= LogLevel.ERROR.getValue();
  }

  @Override
  public void output(LogLevel logLevel, String message) {
    Date date = new Date();
    // Only ERROR goes to the error stream; WARN and all other levels go to the normal output
    // stream.
    PrintStream use = logLevel == LogLevel.ERROR ? err : out;
    // Produces "[LEVEL] [MM/dd/yyyy HH:mm:ss.SSS] [name] message".
    use.println(LEFT_BLOCK + logLevel + MIDDLE_BLOCK + SIMPLE_DATE_FORMAT.get().format(date) + MIDDLE_BLOCK + name +
        RIGHT_BLOCK + message);
  }

  @Override
  public void output(LogLevel logLevel, String message, Throwable t) {
    // Logger.appendError combines the throwable with the message, and the result is printed like
    // any plain message.
    output(logLevel, Logger.appendError(message, t));
  }
}
