package cinnamon.instrument.akka.stream;

import akka.stream.impl.fusing.GraphInterpreter;

/**
 * Stores one value per connection in the slot that the agent adds to it.
 */
public class ConnectionMetadata {
    public static final ConnectionMetadata DEFAULT = new ConnectionMetadata();

    public void attachTo(GraphInterpreter.Connection connection, Object metadata) {
        connection.cnmMetadata_$eq(metadata);
    }

    public Object extractFrom(GraphInterpreter.Connection connection) {
        return connection.cnmMetadata();
    }

    /**
     * Returns the previous value and leaves null behind, so a second call returns null.
     */
    public Object removeFrom(GraphInterpreter.Connection connection) {
        final Object metadata = connection.cnmMetadata();
        connection.cnmMetadata_$eq(null);
        return metadata;
    }
}
