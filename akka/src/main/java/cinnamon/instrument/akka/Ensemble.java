/*
 * Runs several actor instrumentations as one. `create` builds one member per class named in config
 * and drops disabled ones. When two or more stay enabled, it wraps them in an Ensemble, which
 * passes each event to every member in array order. A per-message context becomes an `Object[]`
 * with one slot per member; that array is handed back on later calls and unpacked by
 * `getContexts`, and `EMPTY_CONTEXT` stands for a whole array of empty slots. The two metadata
 * classes give each member one slot in a shared array attached to actors and dispatchers. Remote
 * contexts travel as records of identifier, size and bytes, and remote-only callbacks reach only
 * `RemoteInstrumentation` members.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.DynamicAccess;
import akka.actor.Props;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.EventStream;
import akka.event.Logging;

import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Instrumentation that allows multiple other instrumentations to be run together.
 */
final public class Ensemble extends RemoteInstrumentation {

    /**
     * Builds members in the order listed under `akka.instrumentations`. No enabled member throws
     * `DisabledException`. A single enabled member is returned unwrapped, still holding its
     * one-slot metadata with index 0 and size 1.
     */
    public static ActorInstrumentation create(DynamicAccess access, String systemName, Config config, EventStream eventStream)
            throws ActorInstrumentation.DisabledException {
        // `count` starts at the listed total and drops as members turn out disabled, while `index`
        // grows only for enabled ones. Enabled members therefore get slots 0, 1, 2… in the same
        // order as the list handed to the constructor.
        List<String> instrumentationClasses = config.getStringList("akka.instrumentations");
        int count = instrumentationClasses.size();
        List<ActorInstrumentation> instrumentations = new LinkedList<ActorInstrumentation>();
        int index = 0;
        for (String instrumentationClass : instrumentationClasses) {
            // Example with three classes where the second is disabled: the first gets (0,3), the
            // second gets (1,3) and is dropped, and the third gets (1,2). Whichever enabled member
            // first creates the shared array makes it size 3 or 2, and both used indices, 0 and 1,
            // fit either way.
            ActorInstrumentation instrumentation =
                    ActorInstrumentation.create(
                            instrumentationClass,
                            access,
                            systemName,
                            config,
                            eventStream,
                            new MultiActorMetadata(index, count),
                            new MultiDispatcherMetadata(index, count));
            // A disabled member does not advance `index`, so the next enabled member reuses its
            // slot number.
            if (instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
                ++index;
            } else {
                --count;
            }
        }
        if (instrumentations.isEmpty()) {
            throw new ActorInstrumentation.DisabledException("");
        }
        else if (instrumentations.size() == 1) {
            return instrumentations.get(0);
        } else {
            return new Ensemble(instrumentations);
        }
    }

    /**
     * Actor metadata shared by several instrumentations: each one owns a slot in a common array.
     */
    public static final class MultiActorMetadata extends ActorMetadata {
        /**
         * Slot of the owning member in the shared array; it must stay below the array length
         * chosen by whichever member attached first.
         */
        public final int index;
        /**
         * Length used only when this member is the first to attach and so creates the array.
         */
        public final int size;

        public MultiActorMetadata(int index, int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(ActorRef actorRef, Object metadata) {
            // If an array is already attached, only this member's slot is overwritten, keeping
            // other members' entries. Otherwise a fresh array with just this slot filled is
            // attached.
            Object existing = super.extractFrom(actorRef);
            if (existing instanceof Object[]) {
                ((Object[]) existing)[this.index] = metadata;
            } else {
                Object[] all = new Object[this.size];
                all[this.index] = metadata;
                super.attachTo(actorRef, all);
            }
        }

        @Override
        public Object extractFrom(ActorRef actorRef) {
            Object existing = super.extractFrom(actorRef);
            // Returns null when no array has been attached yet, even if some non-array value is
            // present.
            if (existing instanceof Object[]) return ((Object[]) existing)[this.index];
            else return null;
        }

        @Override
        public Object removeFrom(ActorRef actorRef) {
            // Clears only this member's slot and returns its old value; the array stays attached
            // for the other members.
            Object existing = super.extractFrom(actorRef);
            if (existing instanceof Object[]) {
                Object[] all = (Object[]) existing;
                Object metadata = all[this.index];
                all[this.index] = null;
                return metadata;
            }
            return null;
        }
    }

    /**
     * Dispatcher metadata shared by several instrumentations: each one owns a slot in a common array.
     */
    public static final class MultiDispatcherMetadata extends DispatcherMetadata {
        public final int index;
        public final int size;

        public MultiDispatcherMetadata(int index, int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachIdentityTo(MessageDispatcher dispatcher, Object identity) {
            // Works on the identity value, which is separate from the metadata handled by
            // `attachTo` below; filling one does not create the other.
            Object existing = super.extractIdentityFrom(dispatcher);
            if (existing instanceof Object[]) {
                ((Object[]) existing)[this.index] = identity;
            } else {
                Object[] all = new Object[this.size];
                all[this.index] = identity;
                super.attachIdentityTo(dispatcher, all);
            }
        }

        @Override
        public Object extractIdentityFrom(MessageDispatcher dispatcher) {
            Object existing = super.extractIdentityFrom(dispatcher);
            // Null when no identity array exists yet for this dispatcher.
            if (existing instanceof Object[]) return ((Object[]) existing)[this.index];
            else return null;
        }

        @Override
        public Object removeIdentityFrom(MessageDispatcher dispatcher) {
            // Leaves the identity array attached and nulls only this member's entry.
            Object existing = super.extractIdentityFrom(dispatcher);
            if (existing instanceof Object[]) {
                Object[] all = (Object[]) existing;
                Object identity = all[this.index];
                all[this.index] = null;
                return identity;
            }
            return null;
        }

        @Override
        public void attachTo(MessageDispatcher dispatcher, Object metadata) {
            // Shares one metadata array per dispatcher among all members. The first member to
            // attach sizes it with its own `size`.
            Object existing = super.extractFrom(dispatcher);
            if (existing instanceof Object[]) {
                ((Object[]) existing)[this.index] = metadata;
            } else {
                Object[] all = new Object[this.size];
                all[this.index] = metadata;
                super.attachTo(dispatcher, all);
            }
        }

        @Override
        public Object extractFrom(MessageDispatcher dispatcher) {
            Object existing = super.extractFrom(dispatcher);
            // Null when no metadata array exists yet for this dispatcher.
            if (existing instanceof Object[]) return ((Object[]) existing)[this.index];
            else return null;
        }

        @Override
        public Object removeFrom(MessageDispatcher dispatcher) {
            // Leaves the metadata array attached and nulls only this member's entry.
            Object existing = super.extractFrom(dispatcher);
            if (existing instanceof Object[]) {
                Object[] all = (Object[]) existing;
                Object metadata = all[this.index];
                all[this.index] = null;
                return metadata;
            }
            return null;
        }
    }

    /**
     * Members in slot order; position `i` here matches slot `i` in every context array and in the
     * metadata arrays.
     */
    final private ActorInstrumentation[] instrumentations;
    final private int length;
    /**
     * One `EMPTY_CONTEXT` per member, reused whenever a single `EMPTY_CONTEXT` stands in for a
     * full context array.
     */
    final private Object[] emptyContexts;
    /**
     * True when at least one remote member wants serialization timing, fixed at construction.
     */
    final private boolean serializationTimingEnabled;

    public Ensemble(List<ActorInstrumentation> instrumentations) {
        this.length = instrumentations.size();
        this.instrumentations = new ActorInstrumentation[this.length];
        // Copies the list into a fixed array, so later changes to the list do not affect the
        // ensemble.
        instrumentations.toArray(this.instrumentations);
        this.emptyContexts = new Object[this.length];
        Arrays.fill(this.emptyContexts, EMPTY_CONTEXT);
        boolean serializationTimingEnabled = false;
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                // ORs the setting over remote members; non-remote members do not take part.
                serializationTimingEnabled |= ((RemoteInstrumentation)this.instrumentations[i]).remoteSerializationTimingEnabled();
            }
        }
        this.serializationTimingEnabled = serializationTimingEnabled;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T access(Class<T> clazz) {
        // A request for a type the ensemble itself implements returns the ensemble. Otherwise the
        // first member, in slot order, that yields a non-null service wins.
        if (clazz.isInstance(this)) {
            return (T)this;
        } else {
            T service;
            for (int i = 0; i < this.length; ++i) {
                service = this.instrumentations[i].<T>access(clazz);
                if (service != null) return service;
            }
            return null;
        }
    }

    /**
     * Unlike `access`, collects every member's non-null service and never includes the ensemble
     * itself; the result is empty when none match.
     */
    public <T> List<T> getAll(Class<T> clazz) {
        List<T> services = new LinkedList<T>();
        T service;
        for (int i = 0; i < this.length; ++i) {
            service = this.instrumentations[i].<T>access(clazz);
            if (service != null) services.add(service);
        }
        return services;
    }

    @Override
    public void systemStarted(ActorSystem system) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].systemStarted(system);
    }

    @Override
    public void systemShutdown(ActorSystem system) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].systemShutdown(system);
    }

    @Override
    public void dispatcherCreated(MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].dispatcherCreated(dispatcher);
    }

    @Override
    public void dispatcherStarted(MessageDispatcher dispatcher, ActorSystem system, ExecutorService executorService) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].dispatcherStarted(dispatcher, system, executorService);
    }

    @Override
    public void dispatcherStopped(MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].dispatcherStopped(dispatcher);
    }

    @Override
    public void dispatcherUpdateEntries(MessageDispatcher dispatcher, long entries) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].dispatcherUpdateEntries(dispatcher, entries);
    }

    /**
     * Each member wraps the runnable returned by the one before it. With members A then B, the
     * result is B's wrapper around A's wrapper around `command`, so B's code runs outermost.
     */
    @Override
    public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executorService, Runnable command) {
        Runnable execute = command;
        for (int i = 0; i < this.length; ++i) execute = this.instrumentations[i].dispatcherExecute(dispatcher, executorService, execute);
        return execute;
    }

    @Override
    public Object systemMessageSent(ActorRef actorRef, SystemMessage msg) {
        // The context returned to the caller is this array, slot `i` holding member `i`'s context.
        // Later calls with that context pass the same slot back to the same member.
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].systemMessageSent(actorRef, msg);
        return contexts;
    }

    @Override
    public Object systemMessageReceived(ActorRef actorRef, SystemMessage msg, Object ctx) {
        // Each member gets its own earlier context back and returns a new one, which is collected
        // into a fresh array rather than written over the old one.
        Object[] oldContexts = getContexts(ctx);
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].systemMessageReceived(actorRef, msg, oldContexts[i]);
        return contexts;
    }

    @Override
    public void systemMessageCompleted(ActorRef actorRef, SystemMessage msg, Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].systemMessageCompleted(actorRef, msg, contexts[i]);
    }

    @Override
    public void actorCreated(ActorRef actorRef, MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorCreated(actorRef, dispatcher);
    }

    @Override
    public void actorStarted(ActorRef actorRef) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorStarted(actorRef);
    }

    @Override
    public void actorStopped(ActorRef actorRef) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorStopped(actorRef);
    }

    @Override
    public void actorScheduled(ActorRef actorRef, MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorScheduled(actorRef, dispatcher);
    }

    @Override
    public void actorRunning(ActorRef actorRef, MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorRunning(actorRef, dispatcher);
    }

    @Override
    public void actorIdle(ActorRef actorRef, MessageDispatcher dispatcher) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorIdle(actorRef, dispatcher);
    }

    @Override
    public Object actorTold(ActorRef actorRef, Object msg, ActorRef sender) {
        // Every member is asked, so the array has one entry per member even when entries are null.
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].actorTold(actorRef, msg, sender);
        return contexts;
    }

    @Override
    public void actorMessageDropped(ActorRef actorRef, Object msg, ActorRef sender, Object ctx) {
        // `ctx` must be what `actorTold` returned for this message, or `EMPTY_CONTEXT`.
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorMessageDropped(actorRef, msg, sender, contexts[i]);
    }

    @Override
    public Object actorReceived(ActorRef actorRef, Object msg, ActorRef sender, Object ctx) {
        // Same unpack-and-rebuild pattern as `systemMessageReceived`: old slot `i` in, new slot
        // `i` out.
        Object[] oldContexts = getContexts(ctx);
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].actorReceived(actorRef, msg, sender, oldContexts[i]);
        return contexts;
    }

    @Override
    public void actorCompleted(ActorRef actorRef, Object msg, ActorRef sender, Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorCompleted(actorRef, msg, sender, contexts[i]);
    }

    @Override
    public void actorStashed(ActorRef actorRef, Object msg, ActorRef sender, Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorStashed(actorRef, msg, sender, contexts[i]);
    }

    @Override
    public void actorUnstashed(ActorRef actorRef, Object msg, Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorUnstashed(actorRef, msg, contexts[i]);
    }

    @Override
    public void actorStashCleared(ActorRef actorRef) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].actorStashCleared(actorRef);
    }

    /**
     * If no member gives a non-null context, a single EMPTY_CONTEXT is returned instead of an
     * array, and getContexts expands it later. Each member gets its own entry back in
     * routerActorCompleted.
     */
    @Override
    public Object routerActorReceived(ActorRef actorRef, MessageDispatcher dispatcher) {
        int visible = 0;
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) {
            Object context = this.instrumentations[i].routerActorReceived(actorRef, dispatcher);
            contexts[i] = context;
            if (context != null) ++visible;
        }
        if (visible > 0) return contexts;
        else return EMPTY_CONTEXT;
    }

    @Override
    public void routerActorCompleted(ActorRef actorRef, Object ctx, MessageDispatcher dispatcher) {
        // `ctx` may be the single `EMPTY_CONTEXT` from `routerActorReceived`, which becomes
        // `EMPTY_CONTEXT` for each member.
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].routerActorCompleted(actorRef, contexts[i], dispatcher);
    }

    @Override
    public Object bufferElementAppended(Object element, ActorRef actorRef) {
        // Starts a per-element context chain that `bufferElementApplied` and
        // `bufferElementCompleted` continue.
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].bufferElementAppended(element, actorRef);
        return contexts;
    }

    @Override
    public Object bufferForeachStarted() {
        // Its array is later handed to `bufferForeachCompleted`.
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].bufferForeachStarted();
        return contexts;
    }

    @Override
    public Object bufferElementApplied(Object element, ActorRef actorRef, Object ctx) {
        // Unpacks the context from `bufferElementAppended` and returns a fresh array for
        // `bufferElementCompleted`.
        Object[] oldContexts = getContexts(ctx);
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = this.instrumentations[i].bufferElementApplied(element, actorRef, oldContexts[i]);
        return contexts;
    }

    @Override
    public void bufferElementCompleted(Object element, ActorRef actorRef, Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].bufferElementCompleted(element, actorRef, contexts[i]);
    }

    @Override
    public void bufferForeachCompleted(Object ctx) {
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].bufferForeachCompleted(contexts[i]);
    }

    @Override
    public void eventUnhandled(ActorRef actorRef, Object msg, ActorRef sender) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].eventUnhandled(actorRef, msg, sender);
    }

    @Override
    public void eventDeadLetter(ActorRef actorRef, Object msg, ActorRef sender) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].eventDeadLetter(actorRef, msg, sender);
    }

    @Override
    public void eventLogWarning(Logging.Warning msg) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].eventLogWarning(msg);
    }

    @Override
    public void eventLogError(Logging.Error msg) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].eventLogError(msg);
    }

    @Override
    public void eventActorFailure(ActorRef actorRef, Throwable cause) {
        for (int i = 0; i < this.length; ++i) this.instrumentations[i].eventActorFailure(actorRef, cause);
    }

    /**
     * `String.hashCode` is fixed by the Java language spec, so every JVM computes the same
     * identifier for the ensemble.
     */
    private final static int ENSEMBLE_REMOTE_IDENTIFIER = "Ensemble".hashCode();

    @Override
    public int remoteIdentifier() {
        return ENSEMBLE_REMOTE_IDENTIFIER;
    }

    @Override
    public boolean remoteSerializationTimingEnabled() {
        return this.serializationTimingEnabled;
    }

    @Override
    public Object remoteActorTold(ActorRef receiver, Object msg, ActorRef sender) {
        // Non-remote members get `EMPTY_CONTEXT` in their slot and do not count as visible. So if
        // only remote members returning null are present, the whole result collapses to a single
        // `EMPTY_CONTEXT`.
        int visible = 0;
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                Object context = ((RemoteInstrumentation)this.instrumentations[i]).remoteActorTold(receiver, msg, sender);
                contexts[i] = context;
                if (context != null) ++visible;
            } else {
                contexts[i] = EMPTY_CONTEXT;
            }
        }
        if (visible > 0) return contexts;
        else return EMPTY_CONTEXT;
    }

    @Override
    public Object remoteSystemMessageSent(ActorRef watchee, SystemMessage msg) {
        int visible = 0;
        // Same collapsing rule as `remoteActorTold`: only non-null contexts from remote members
        // make the array worth returning.
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                Object ctx = ((RemoteInstrumentation)this.instrumentations[i]).remoteSystemMessageSent(watchee, msg);
                contexts[i] = ctx;
                if (ctx != null) ++visible;
            } else {
                contexts[i] = EMPTY_CONTEXT;
            }
        }
        if (visible > 0) return contexts;
        else return EMPTY_CONTEXT;
    }

    /**
     * Record headers are always big-endian whatever order the caller's buffer uses; the caller's
     * order is restored when each pass over the buffer ends.
     */
    final private static ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    @Override
    public void remoteSerializeContext(Object ctx, ByteBuffer buffer) {
        // Writes one record per remote member: a 4-byte identifier, a 4-byte content size, then
        // the member's own bytes. The size is first written as 0 and filled in once the content
        // length is known.
        final Object[] contexts = (ctx == EMPTY_CONTEXT) ? this.emptyContexts : (Object[]) ctx;
        final ByteOrder originalByteOrder = buffer.order();
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                RemoteInstrumentation instrumentation = (RemoteInstrumentation)this.instrumentations[i];
                // `start` marks where this member's record begins, so a record can be wiped by
                // moving the position back to it.
                final int start = buffer.position();
                buffer.order(byteOrder);
                try {
                    buffer.putInt(instrumentation.remoteIdentifier());
                    final int sizePos = buffer.position();
                    buffer.putInt(0);
                    final int contentPos = buffer.position();
                    // The member writes directly into the shared buffer after the 8-byte header
                    // and may change its byte order.
                    instrumentation.remoteSerializeContext(contexts[i], buffer);
                    final int end = buffer.position();
                    final int size = end - contentPos;
                    // Example: a member writing 6 bytes yields a 14-byte record whose size field
                    // holds 6. A member writing nothing has its 8 header bytes discarded by
                    // rewinding to `start`, so the reader never sees a zero-size record from here.
                    if (size > 0) {
                        // Resets the order because the member's own serialization may have left
                        // the buffer in a different byte order.
                        buffer.order(byteOrder);
                        buffer.position(sizePos);
                        buffer.putInt(size);
                        buffer.position(end);
                    } else {
                        buffer.position(start);
                    }
                } catch (Throwable throwable) {
                    // A member that throws has its partial record dropped by rewinding, and the
                    // remaining members still write theirs.
                    buffer.position(start);
                }
            }
        }
        buffer.order(originalByteOrder);
    }

    @Override
    public void remoteMessageSent(Object msg, Object ctx, int size, long time) {
        // An `EMPTY_CONTEXT` from the told or sent hooks becomes `EMPTY_CONTEXT` per member;
        // otherwise the array from those hooks is used.
        Object[] contexts = (ctx == EMPTY_CONTEXT) ? this.emptyContexts : (Object[]) ctx;
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).remoteMessageSent(msg, contexts[i], size, time);
        }
    }

    /**
     * Reads records written by `remoteSerializeContext` from the next `size` bytes, handing each
     * one to the first remote member whose `remoteIdentifier` matches. Members with no record keep
     * `EMPTY_SERIALIZED_CONTEXT`.
     */
    @Override
    public Object remoteDeserializeContext(ByteBuffer buffer, int size) {
        int visible = 0;
        Object[] contexts = new Object[this.length];
        for (int i = 0; i < this.length; ++i) contexts[i] = EMPTY_SERIALIZED_CONTEXT;
        // `end` bounds the loop to this call's `size` bytes; anything after them in the buffer is
        // left unread.
        final int end = buffer.position() + size;
        final ByteOrder originalByteOrder = buffer.order();
        while (buffer.position() < end) {
            buffer.order(byteOrder);
            int remoteIdentifier = buffer.getInt();
            int contentSize = buffer.getInt();
            int contentPos = buffer.position();
            // A zero or negative size ends parsing; `remoteSerializeContext` never writes such a
            // record.
            if (contentSize <= 0) break;
            for (int i = 0; i < this.length; ++i) {
                if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                    RemoteInstrumentation instrumentation = (RemoteInstrumentation)this.instrumentations[i];
                    // Only the first member with a matching identifier receives the record. A
                    // record whose identifier matches no member is skipped without counting as
                    // visible.
                    if (instrumentation.remoteIdentifier() == remoteIdentifier) {
                        Object ctx = instrumentation.remoteDeserializeContext(buffer, contentSize);
                        contexts[i] = ctx;
                        ++visible;
                        break;
                    }
                }
            }
            // Moves past the record by its declared size whatever the member actually read, so a
            // member reading too little or too much does not shift the next header.
            buffer.position(contentPos + contentSize);
        }
        buffer.order(originalByteOrder);
        // When no record matched a member, returns the single `EMPTY_CONTEXT`.
        // `remoteMessageReceived` then hands each member `EMPTY_CONTEXT` rather than
        // `EMPTY_SERIALIZED_CONTEXT`.
        if (visible == 0) return EMPTY_CONTEXT;
        else return contexts;
    }

    @Override
    public void remoteMessageReceived(ActorRef recipient, Object msg, ActorRef sender, Object ctx, int size, long time) {
        // `ctx` is what `remoteDeserializeContext` returned: either its per-member array or
        // `EMPTY_CONTEXT`.
        Object[] contexts = (ctx == EMPTY_CONTEXT) ? this.emptyContexts : (Object[]) ctx;
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).remoteMessageReceived(recipient, msg, sender, contexts[i], size, time);
        }
    }

    @Override
    public Object remoteMessageDispatch(ActorRef recipient, Object msg, ActorRef sender, Object ctx) {
        // The result array is created only when some remote member returns a non-null context.
        // Slots of members returning null, and of non-remote members, stay null. If no member
        // returns one, the method returns null.
        Object[] contexts = getContexts(ctx);
        Object[] result = null;
        Object context;
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation) {
                context = ((RemoteInstrumentation)this.instrumentations[i]).remoteMessageDispatch(recipient, msg, sender, contexts[i]);
                if (context != null) {
                    if (result == null) result = new Object[this.length];
                    result[i] = context;
                }
            }
        }
        return result;
    }

    @Override
    public void remoteMessageCompleted(ActorRef recipient, Object msg, ActorRef sender, Object ctx) {
        // `ctx` is the value `remoteMessageDispatch` produced for this message.
        Object[] contexts = getContexts(ctx);
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).remoteMessageCompleted(recipient, msg, sender, contexts[i]);
        }
    }

    @Override
    public void remoteNodeQuarantined(Address localAddress, Address remoteAddress, long uid, String reason) {
        // Cluster, failure-detector and sharding callbacks below reach only members that are
        // `RemoteInstrumentation`; other members never see them.
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).remoteNodeQuarantined(localAddress, remoteAddress, uid, reason);
        }
    }

    @Override
    public void remotePhiAccrualValue(Address localAddress, Address remoteAddress, double phi, double mean) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).remotePhiAccrualValue(localAddress, remoteAddress, phi, mean);
        }
    }

    @Override
    public void clusterCurrentState(Address address, Set<Address> members, Set<Address> unreachable, Address leader) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).clusterCurrentState(address, members, unreachable, leader);
        }
    }

    @Override
    public void clusterDomainEvent(Address localAddress, Address address, String eventType, String receivingActor) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).clusterDomainEvent(localAddress, address, eventType, receivingActor);
        }
    }

    @Override
    public void clusterMemberEvent(Address localAddress, Address address, String eventType, long upNumber, String status, String roles) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).clusterMemberEvent(localAddress, address, eventType, upNumber, status, roles);
        }
    }

    @Override
    public void splitBrainResolverDecision(Address localAddress, String decision, Set<Address> reachable, Set<Address> unreachable) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).splitBrainResolverDecision(localAddress, decision, reachable, unreachable);
        }
    }

    @Override
    public void clusterSingletonEvent(Address address, String type, String role, String managerName) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).clusterSingletonEvent(address, type, role, managerName);
        }
    }

    @Override
    public void shardRegionStarted(Address address, ActorRef shardRegion, String shardRegionName, Props props) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).shardRegionStarted(address, shardRegion, shardRegionName, props);
        }
    }

    @Override
    public void shardRegionStopped(Address address, ActorRef shardRegion, String shardRegionName, Props props) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).shardRegionStopped(address, shardRegion, shardRegionName, props);
        }
    }

    @Override
    public void shardRegionMessageDelivered(Address address, ActorRef shardRegion, String shardRegionName) {
        for (int i = 0; i < this.length; ++i) {
            if (this.instrumentations[i] instanceof RemoteInstrumentation)
                ((RemoteInstrumentation)this.instrumentations[i]).shardRegionMessageDelivered(address, shardRegion, shardRegionName);
        }
    }

    /**
     * `ctx` must be either `EMPTY_CONTEXT` or an `Object[]` made by this ensemble with `length`
     * slots; anything else fails the cast. For `EMPTY_CONTEXT` the shared `emptyContexts` array is
     * returned instead of a new one.
     */
    final private Object[] getContexts(Object ctx) {
        return (ctx == EMPTY_CONTEXT) ? this.emptyContexts : (Object[]) ctx;
    }

    @Override
    public void recoveryStarted(ActorRef actor) {

        // Recovery and persistence callbacks are part of the base instrumentation, so every member
        // receives them, not only remote ones.
        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].recoveryStarted(actor);
        }

    }

    @Override
    public void recoveryDone(ActorRef actor) {

        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].recoveryDone(actor);
        }

    }

    @Override
    public void recoveryFailed(ActorRef actor, Throwable cause, Object event) {

        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].recoveryFailed(actor, cause, event);
        }

    }

    @Override
    public void recoveryPermitterStatus(ActorRef permitter, int usedPermits, int maxPendingStats, int pendingStats) {

        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].recoveryPermitterStatus(permitter, usedPermits, maxPendingStats, pendingStats);
        }

    }

    /**
     * Called for each member in slot order with the same failure, event and sequence number.
     */
    @Override
    public void persistFailed(ActorRef actor, Throwable cause, Object event, long sequenceNumber) {

        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].persistFailed(actor, cause, event, sequenceNumber);
        }

    }

    @Override
    public void persistRejected(ActorRef actor, Throwable cause, Object event, long sequenceNumber) {

        for ( int i = 0; i < length; i++ ) {
            instrumentations[i].persistRejected(actor, cause, event, sequenceNumber);
        }

    }

    @Override
    public void clusterNodeUnableToJoin(Address localAddress, Set<Address> seeds, int retries) {

        // Back to remote-only fan-out: members that are not `RemoteInstrumentation` are skipped.
        for ( int i = 0; i < length; i++ ) {
            if ( instrumentations[i] instanceof RemoteInstrumentation ) {
                ((RemoteInstrumentation)instrumentations[i]).clusterNodeUnableToJoin(localAddress, seeds, retries);
            }
        }

    }

    @Override
    public void shardRetrieved(Address localAddress, String typeKey, ActorRef entity, String name) {

        for ( int i = 0; i < length; i++ ) {
            if ( instrumentations[i] instanceof RemoteInstrumentation ) {
                ((RemoteInstrumentation)instrumentations[i]).shardRetrieved(localAddress, typeKey, entity, name);
            }
        }

    }

    @Override
    public void shardStopped(Address selfAddress, String typeName, String shard) {

        for ( int i = 0; i < length; i++ ) {
            if ( instrumentations[i] instanceof RemoteInstrumentation ) {
                ((RemoteInstrumentation)instrumentations[i]).shardStopped(selfAddress, typeName, shard);
            }
        }

    }

    @Override
    public void shardEntityUpdates(Address localAddress, ActorRef entity, String typeKey, String name, long remembered) {

        // `remembered` is passed through unchanged to each remote member in slot order.
        for ( int i = 0; i < length; i++ ) {
            if ( instrumentations[i] instanceof RemoteInstrumentation ) {
                ((RemoteInstrumentation)instrumentations[i]).shardEntityUpdates(localAddress, entity, typeKey, name, remembered);
            }
        }

    }

}
