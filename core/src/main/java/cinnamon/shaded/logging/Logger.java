/*
 * Loggers supply five isXEnabled checks and two output methods; the default level methods check
 * their level first and only then call output. Because of this, a Supplier message is evaluated
 * only when its level is on. appendError is a static helper that joins a message with a stack
 * trace.
 */
package cinnamon.shaded.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Supplier;

/**
 * Implementations say which levels are enabled and how a line is written; the level methods only
 * build the message when their level is enabled.
 */
public interface Logger {

  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  /**
   * The defaults call this only after their level check has passed.
   */
  void output(LogLevel logLevel, String message);

  void output(LogLevel logLevel, String message, Throwable t);

  /**
   * The message, a new line and the stack trace.
   */
  static String appendError(String message, Throwable t) {
    StringWriter trace = new StringWriter();
    // The PrintWriter sends the stack trace into the StringWriter, so the whole trace becomes one
    // String appended after the line separator.
    t.printStackTrace(new PrintWriter(trace));
    return message + System.lineSeparator() + trace;
  }

  default void trace(String message) {
    if (isTraceEnabled()) output(LogLevel.TRACE, message);
  }

  default void trace(Supplier<String> message) {
    // Supplier overloads defer building the message: debug(() -> describe(x)) never calls describe
    // when debug is off.
    if (isTraceEnabled()) output(LogLevel.TRACE, message.get());
  }

  default void debug(String message) {
    if (isDebugEnabled()) output(LogLevel.DEBUG, message);
  }

  default void debug(Supplier<String> message) {
    if (isDebugEnabled()) output(LogLevel.DEBUG, message.get());
  }

  default void info(String message) {
    if (isInfoEnabled()) output(LogLevel.INFO, message);
  }

  default void info(Supplier<String> message) {
    if (isInfoEnabled()) output(LogLevel.INFO, message.get());
  }

  default void warn(String message) {
    if (isWarnEnabled()) output(LogLevel.WARN, message);
  }

  default void warn(Supplier<String> message) {
    if (isWarnEnabled()) output(LogLevel.WARN, message.get());
  }

  /**
   * Only warn and error have overloads that take a Throwable; they pass it on to the
   * three-argument output.
   */
  default void warn(String message, Throwable t) {
    if (isWarnEnabled()) output(LogLevel.WARN, message, t);
  }

  default void error(String message) {
    if (isErrorEnabled()) output(LogLevel.ERROR, message);
  }

  default void error(String message, Throwable t) {
    if (isErrorEnabled()) output(LogLevel.ERROR, message, t);
  }
}
