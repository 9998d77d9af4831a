package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.actor.Props;
import akka.dispatch.sysmsg.SystemMessage;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Hooks for remote messaging and cluster events; each subclass implements every method, since none
 * has a body here.
 */
public abstract class RemoteInstrumentation extends ActorInstrumentation {

    /**
     * Zero is reserved to mean no identifier, so remoteIdentifier() should return a non-zero value
     * when it identifies anything.
     */
    public static final int NO_IDENTIFIER = 0;
    /**
     * Null, not a zero-length array, marks a message with no serialized context, so callers test
     * for null rather than length.
     */
    public static final byte[] EMPTY_SERIALIZED_CONTEXT = null;

    public abstract int remoteIdentifier();

    // enabled/disabled time measurements during serialization/deserialization
    public abstract boolean remoteSerializationTimingEnabled();

    /**
     * The returned object is the context that the later hooks for the message receive.
     */
    public abstract Object remoteActorTold(ActorRef actorRef, Object message, ActorRef sender);

    /**
     * Like remoteActorTold, but for system messages; the result is the context carried with the
     * message.
     */
    public abstract Object remoteSystemMessageSent(ActorRef actorRef, SystemMessage systemMessage);

    /**
     * Writes into the caller's buffer; remoteDeserializeContext must read the same layout back.
     */
    public abstract void remoteSerializeContext(Object context, ByteBuffer buffer);

    // size => serialized size of the message in bytes, time => time taken to serialize in nanos (or 0 if not measuring time taken)
    public abstract void remoteMessageSent(Object message, Object context, int size, long time);


    /**
     * Reads the size bytes that remoteSerializeContext wrote on the sending side.
     */
    public abstract Object remoteDeserializeContext(ByteBuffer buffer, int size);

    // NOTE: If you do not have the message yet, you can pass null to message
    // size => serialized size of the message in bytes, time => time taken to deserialize in nanos (or 0 if not measuring time taken)
    public abstract void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender, Object context, int size, long time);

    // NOTE: If you do not have the message yet, you can pass null to message
    public abstract Object remoteMessageDispatch(ActorRef recipient, Object message, ActorRef sender, Object context);

    /**
     * Follows remoteMessageDispatch for the same actor, envelope and message.
     */
    public abstract void remoteMessageCompleted(ActorRef recipient, Object message, ActorRef sender, Object context);

    ///
    /// Cluster Instrumentation
    ///
    public abstract void remoteNodeQuarantined(Address localAddress, Address remoteAddress, long uid, String reason);
    /**
     * phi and mean are passed together per remote address and are not combined here.
     */
    public abstract void remotePhiAccrualValue(Address localAddress, Address remoteAddress, double phi, double mean);
    public abstract void clusterCurrentState(Address localAddress, Set<Address> members, Set<Address> unreachable, Address leader);
    public abstract void clusterDomainEvent(Address localAddress, Address address, String eventType, String receivingActor);
    public abstract void clusterMemberEvent(Address localAddress, Address address, String eventType, long upNumber, String status, String roles);
    public abstract void splitBrainResolverDecision(Address localAddress, String decision, Set<Address> reachable, Set<Address> unreachable);
    public abstract void clusterSingletonEvent(Address localAddress, String type, String role, String id);
    public abstract void shardRegionStarted(Address localAddress, ActorRef shardRegion, String typeName, Props entityProps);
    public abstract void shardRegionStopped(Address localAddress, ActorRef shardRegion, String typeName, Props entityProps);
    public abstract void shardRegionMessageDelivered(Address localAddress, ActorRef shardRegion, String typeName);
    public abstract void clusterNodeUnableToJoin(Address localAddress, Set<Address> seeds, int retries);
    public abstract void shardRetrieved(Address localAddress, String typeKey, ActorRef entity, String name);
    public abstract void shardStopped(Address localAddress, String typeKey, String name);
    public abstract void shardEntityUpdates(Address localAddress, ActorRef entity, String typeKey, String name, long remembered);
}
