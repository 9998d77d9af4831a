/*
 * Overrides the hooks inherited through RemoteInstrumentation with empty bodies, so a concrete
 * subclass overrides only what it needs. The hooks cover actor, dispatcher and buffer events,
 * remote messaging, cluster membership, split-brain decisions, singletons, sharding and
 * persistence. Void hooks do nothing, and hooks that return a context give back EMPTY_CONTEXT.
 * remoteIdentifier gives 0, serialization timing reads as off, and the ByteBuffer hooks neither
 * read nor write. The class has no fields, so the no-ops share no state. The actor-level bodies
 * repeat those of EmptyActorInstrumentation one for one, so an edit to one set is not carried over
 * to the other.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.Props;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * No-op versions of every hook, including the remote, cluster, sharding and persistence ones, for
 * subclasses that override only a few. The class is still abstract.
 */
public abstract class EmptyRemoteInstrumentation extends RemoteInstrumentation {
    /**
     * Lifecycle and dispatcher hooks keep no state here, so an override need not call super.
     */
    @Override
    public void systemStarted(ActorSystem system) {
    }

    @Override
    public void systemShutdown(ActorSystem system) {
    }

    @Override
    public void dispatcherCreated(MessageDispatcher dispatcher) {
    }

    @Override
    public void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executor) {
    }

    @Override
    public void dispatcherStopped(MessageDispatcher dispatcher) {
    }

    @Override
    public void dispatcherUpdateEntries(MessageDispatcher dispatcher, long entries) {
    }

    /**
     * Returns the task unwrapped.
     */
    @Override
    public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable task) {
        // The returned Runnable runs in place of task, so an override that wraps it must still
        // invoke task, or the work is lost.
        return task;
    }

    /**
     * Hooks that return a context return EMPTY_CONTEXT, which is null.
     */
    @Override
    public Object systemMessageSent(ActorRef receiver, SystemMessage message) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object systemMessageReceived(ActorRef receiver, SystemMessage message, Object systemMessageContext) {
        // Any context passed in is dropped, not forwarded, so each hook that returns a context
        // starts from null whatever the previous hook returned.
        return EMPTY_CONTEXT;
    }

    @Override
    public void systemMessageCompleted(ActorRef receiver, SystemMessage message, Object systemMessageContext) {
    }

    @Override
    public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
    }

    @Override
    public void actorStarted(ActorRef actor) {
    }

    @Override
    public void actorStopped(ActorRef actor) {
    }

    @Override
    public void actorScheduled(ActorRef actor, MessageDispatcher dispatcher) {
    }

    @Override
    public void actorRunning(ActorRef actor, MessageDispatcher dispatcher) {
    }

    @Override
    public void actorIdle(ActorRef actor, MessageDispatcher dispatcher) {
    }

    @Override
    public Object actorTold(ActorRef receiver, Object message, ActorRef sender) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void actorMessageDropped(ActorRef receiver, Object message, ActorRef sender, Object context) {
    }

    @Override
    public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object context) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
    }

    @Override
    public void actorStashed(ActorRef receiver, Object message, ActorRef sender, Object actorStashContext) {
    }

    @Override
    public void actorUnstashed(ActorRef receiver, Object message, Object actorStashContext) {
    }

    @Override
    public void actorStashCleared(ActorRef receiver) {
    }

    @Override
    public Object bufferElementAppended(Object message, ActorRef sender) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object bufferForeachStarted() {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object bufferElementApplied(Object message, ActorRef sender, Object traceContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void bufferElementCompleted(Object message, ActorRef sender, Object traceContext) {
    }

    @Override
    public void bufferForeachCompleted(Object traceContext) {
    }

    @Override
    public Object routerActorReceived(ActorRef actor, MessageDispatcher dispatcher) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void routerActorCompleted(ActorRef actor, Object context, MessageDispatcher dispatcher) {
    }

    @Override
    public void eventUnhandled(ActorRef recipient, Object message, ActorRef sender) {
    }

    @Override
    public void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender) {
    }

    @Override
    public void eventLogWarning(Logging.Warning warning) {
    }

    @Override
    public void eventLogError(Logging.Error error) {
    }

    @Override
    public void eventActorFailure(ActorRef actor, Throwable cause) {
    }

    @Override
    public int remoteIdentifier() {
        // Every instance reports the same identifier, 0. A subclass that needs to be told apart by
        // this value has to override it.
        return 0;
    }

    /**
     * Reports serialization timing as off.
     */
    @Override
    public boolean remoteSerializationTimingEnabled() {
        return false;
    }

    @Override
    public Object remoteActorTold(ActorRef receiver, Object message, ActorRef sender) {
        // Returns null for every receiver, message and sender, the same as actorTold here, so
        // local and remote sends yield identical contexts.
        return EMPTY_CONTEXT;
    }

    @Override
    public Object remoteSystemMessageSent(ActorRef receiver, SystemMessage message) {
        return EMPTY_CONTEXT;
    }

    /**
     * Writes nothing, so the buffer's position and contents stay as they were passed in.
     */
    @Override
    public void remoteSerializeContext(Object context, ByteBuffer buffer) {
    }

    /**
     * The serialized size and timestamp are ignored.
     */
    @Override
    public void remoteMessageSent(Object message, Object context, int size, long time) {
    }

    /**
     * Reads nothing and ignores serializedSize. The buffer position is not advanced, and the
     * returned context is null.
     */
    @Override
    public Object remoteDeserializeContext(ByteBuffer buffer, int serializedSize) {
        // Overriding only remoteSerializeContext still leaves this side with a null context,
        // because nothing written to the buffer is read back here.
        return EMPTY_CONTEXT;
    }

    /**
     * Size and time are ignored, so zero or negative values arrive without complaint.
     */
    @Override
    public void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender,
                                      Object context, int size, long time) {
    }

    @Override
    public Object remoteMessageDispatch(ActorRef recipient, Object message, ActorRef sender, Object context) {
        // Returns null even when the context argument is non-null, so the incoming context is not
        // carried past this hook.
        return EMPTY_CONTEXT;
    }

    @Override
    public void remoteMessageCompleted(ActorRef recipient, Object message, ActorRef sender, Object context) {
    }

    /**
     * Quarantine and failure-detector readings are dropped.
     */
    @Override
    public void remoteNodeQuarantined(Address localAddress, Address remoteAddress, long uid, String reason) {
    }

    /**
     * The phi and mean readings are discarded unchecked, so NaN or infinite values cause no error.
     */
    @Override
    public void remotePhiAccrualValue(Address localAddress, Address remoteAddress, double phi, double mean) {
    }

    /**
     * Neither set is read or kept, and a null leader is accepted, since nothing here dereferences
     * it.
     */
    @Override
    public void clusterCurrentState(Address localAddress, Set<Address> members, Set<Address> unreachable, Address leader) {
    }

    @Override
    public void clusterDomainEvent(Address localAddress, Address address, String eventType, String receivingActor) {
    }

    /**
     * The upNumber, status and roles values are ignored as given, and an empty roles string gets
     * no special handling.
     */
    @Override
    public void clusterMemberEvent(Address localAddress, Address address, String eventType, long upNumber, String status, String roles) {
    }

    /**
     * The decision string and both address sets are dropped, and nothing checks whether the sets
     * are empty or overlap.
     */
    @Override
    public void splitBrainResolverDecision(Address localAddress, String decision, Set<Address> reachable, Set<Address> unreachable) {
    }

    @Override
    public void clusterSingletonEvent(Address localAddress, String type, String role, String id) {
    }

    /**
     * The Props are never inspected, so the entity type has no effect here.
     */
    @Override
    public void shardRegionStarted(Address localAddress, ActorRef shardRegion, String typeName, Props entityProps) {
    }

    @Override
    public void shardRegionStopped(Address localAddress, ActorRef shardRegion, String typeName, Props entityProps) {
    }

    @Override
    public void recoveryStarted(ActorRef actor) {
    }

    @Override
    public void recoveryDone(ActorRef actor) {
    }

    /**
     * The throwable and the failed event are not kept, so recovery failures go unseen unless a
     * subclass overrides this.
     */
    @Override
    public void recoveryFailed(ActorRef actor, Throwable throwable, Object event) {
    }

    /**
     * Permit counts are taken as given. Nothing checks that utilized stays within available or
     * that waiting is non-negative.
     */
    @Override
    public void recoveryPermitterStatus(ActorRef actor, int utilized, int available, int waiting) {
    }

    @Override
    public void persistFailed(ActorRef actor, Throwable throwable, Object event, long sequenceNr) {
    }

    @Override
    public void persistRejected(ActorRef actor, Throwable throwable, Object event, long sequenceNr) {
    }

    /**
     * The attempts count is ignored, so repeated calls for the same address leave nothing behind.
     */
    @Override
    public void clusterNodeUnableToJoin(Address address, Set<Address> seedNodes, int attempts) {
    }

    @Override
    public void shardRegionMessageDelivered(Address localAddress, ActorRef shardRegion, String typeName) {
    }

    @Override
    public void shardRetrieved(Address address, String typeName, ActorRef entity, String id) {
    }

    @Override
    public void shardStopped(Address address, String typeName, String id) {
    }

    /**
     * The remembered count is dropped without any range check.
     */
    @Override
    public void shardEntityUpdates(Address localAddress, ActorRef entity, String typeKey, String name, long remembered) {
    }
}
