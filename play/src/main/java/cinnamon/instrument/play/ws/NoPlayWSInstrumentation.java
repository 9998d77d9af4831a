package cinnamon.instrument.play.ws;

/**
 * The instrumentation used when none is configured or none can be created: it is disabled and
 * every callback does nothing.
 */
public final class NoPlayWSInstrumentation extends EmptyPlayWSInstrumentation {

  private static final NoPlayWSInstrumentation INSTANCE = new NoPlayWSInstrumentation();

  public static PlayWSInstrumentation create() {
    return INSTANCE;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
