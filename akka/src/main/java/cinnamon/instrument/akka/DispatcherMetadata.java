/*
 * Each remove reads a slot, sets it to null and returns the old value, so a second remove on the
 * same dispatcher returns null; identity and metadata are separate slots, and clearing one leaves
 * the other.
 */
package cinnamon.instrument.akka;

import akka.dispatch.MessageDispatcher;

/**
 * Stores an identity and a metadata value on each dispatcher, in the slots the agent adds to
 * MessageDispatcher.
 */
public class DispatcherMetadata {
    /**
     * The class has no fields of its own, so this one instance can serve every dispatcher.
     */
    public static final DispatcherMetadata DEFAULT = new DispatcherMetadata();

    public void attachIdentityTo(MessageDispatcher dispatcher, Object identity) {
        dispatcher._cnmInstrIdentity_$eq(identity);
    }

    public Object extractIdentityFrom(MessageDispatcher dispatcher) {
        return dispatcher._cnmInstrIdentity();
    }

    public Object removeIdentityFrom(MessageDispatcher dispatcher) {
        final Object identity = dispatcher._cnmInstrIdentity();
        dispatcher._cnmInstrIdentity_$eq(null);
        return identity;
    }

    public void attachTo(MessageDispatcher dispatcher, Object metadata) {
        dispatcher._cnmInstrMetadata_$eq(metadata);
    }

    public Object extractFrom(MessageDispatcher dispatcher) {
        return dispatcher._cnmInstrMetadata();
    }

    public Object removeFrom(MessageDispatcher dispatcher) {
        final Object metadata = dispatcher._cnmInstrMetadata();
        // Cleared only after the read, so the stored value is still returned.
        dispatcher._cnmInstrMetadata_$eq(null);
        return metadata;
    }
}
