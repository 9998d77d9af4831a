package cinnamon.instrument.akka.http;

/**
 * The instrumentation used when none is configured or none can be created: it is disabled and
 * every callback does nothing.
 */
public final class NoAkkaHttpInstrumentation extends EmptyAkkaHttpInstrumentation {

    private static final NoAkkaHttpInstrumentation INSTANCE = new NoAkkaHttpInstrumentation();

    public static AkkaHttpInstrumentation create() {
        return INSTANCE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
