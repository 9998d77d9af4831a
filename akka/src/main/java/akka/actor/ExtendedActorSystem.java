package akka.actor;

import cinnamon.instrument.akka.ActorInstrumentation;

/**
 * Same-name copy of ExtendedActorSystem, read as bytes only: the agent adds these members to the
 * real class, and the SPI and the helpers compile against them.
 */
public abstract class ExtendedActorSystem extends ActorSystem {
    Object playWSInstrumentation;

    public abstract boolean hasInstrumentation();

    public abstract ActorInstrumentation instrumentation();

    public abstract Address cnmSelfAddress();

    public Object playWSInstrumentation() {
        return playWSInstrumentation;
    }

    public void playWSInstrumentation_$eq(Object instrumentation) {
        playWSInstrumentation = instrumentation;
    }
}
