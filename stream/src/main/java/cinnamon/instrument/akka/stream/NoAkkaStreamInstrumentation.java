/*
 * Supplies one shared stream instrumentation that reports itself disabled, so a materializer given
 * it keeps cnmHasInstrumentation false and skips every report.
 */
package cinnamon.instrument.akka.stream;

public final class NoAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {

    private static final AkkaStreamInstrumentation INSTANCE = new NoAkkaStreamInstrumentation();

    public static AkkaStreamInstrumentation create() {
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE is the only object of this class and create always returns it.
     */
    private NoAkkaStreamInstrumentation() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
