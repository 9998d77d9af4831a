package akka.actor;

/**
 * Declares, for compiling InstrumentedAhcWSClient only, the members that the actor instrumentation
 * adds to ExtendedActorSystem. Left out of the jars.
 */
public abstract class ExtendedActorSystem extends ActorSystem {

    public abstract Object playWSInstrumentation();

    public abstract void playWSInstrumentation_$eq(Object instrumentation);
}
