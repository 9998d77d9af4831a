package cinnamon.shaded.logging;

/**
 * Log levels; a higher value is more verbose.
 */
public enum LogLevel {
  ERROR(1), WARN(2), INFO(3), DEBUG(4), TRACE(5);

  private final int value;

  LogLevel(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Case-insensitive. Unknown or missing names give INFO: this runs in premain, where an exception
   * would abort the JVM's start.
   */
  public static LogLevel fromString(String level) {
    if (level != null) {
      for (LogLevel logLevel : values()) {
        if (logLevel.name().equalsIgnoreCase(level.trim())) {
          return logLevel;
        }
      }
    }
    return INFO;
  }
}
