package akka.dispatch;

/**
 * Compile-time copy of MessageDispatcher with the members that the agent adds to the real class,
 * for DispatcherMetadata.
 */
public abstract class MessageDispatcher {
    public abstract Object _cnmInstrIdentity();

    public abstract void _cnmInstrIdentity_$eq(Object identity);

    public abstract Object _cnmInstrMetadata();

    public abstract void _cnmInstrMetadata_$eq(Object metadata);
}
