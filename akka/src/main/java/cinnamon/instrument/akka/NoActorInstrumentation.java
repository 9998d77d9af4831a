/*
 * Shared singleton that reports itself disabled; the private constructor makes create the only way
 * to obtain it.
 */
package cinnamon.instrument.akka;

public final class NoActorInstrumentation extends EmptyActorInstrumentation {

    private static final ActorInstrumentation INSTANCE = new NoActorInstrumentation();

    public static ActorInstrumentation create() {
        return INSTANCE;
    }

    private NoActorInstrumentation() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
