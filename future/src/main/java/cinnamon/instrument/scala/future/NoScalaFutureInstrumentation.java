package cinnamon.instrument.scala.future;

/**
 * A single shared instance. create takes no arguments, and enabled reports false, so the agent's
 * hooks do nothing.
 */
public final class NoScalaFutureInstrumentation extends EmptyScalaFutureInstrumentation {

    private static final ScalaFutureInstrumentation INSTANCE = new NoScalaFutureInstrumentation();

    public static ScalaFutureInstrumentation create() {
        return INSTANCE;
    }

    private NoScalaFutureInstrumentation() {
    }

    @Override
    public boolean enabled() {
        return false;
    }
}
