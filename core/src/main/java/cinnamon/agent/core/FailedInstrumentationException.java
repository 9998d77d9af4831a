package cinnamon.agent.core;

/**
 * Unchecked, so that with fatal errors it passes through the directory walk and ends the run.
 */
public class FailedInstrumentationException extends RuntimeException {

  public FailedInstrumentationException(String message) {
    super(message);
  }

  public FailedInstrumentationException(String message, Throwable cause) {
    super(message, cause);
  }
}
