/*
 * Gives every abstract hook of ActorInstrumentation a body that does nothing, so a concrete
 * subclass compiles after overriding only the events it cares about. Void hooks are empty, hooks
 * that return a context hand back EMPTY_CONTEXT, and dispatcherExecute passes the task through
 * untouched. The static factory, the system lookups and the thread-local actor context are
 * inherited unchanged. Because isEnabled is not overridden, ActorInstrumentation.isEnabled(system)
 * reports true for an installed subclass.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

import java.util.concurrent.ExecutorService;

/**
 * Every hook does nothing, so subclasses override only the ones they need. The class is still
 * abstract and leaves isEnabled true.
 */
public abstract class EmptyActorInstrumentation extends ActorInstrumentation {

    /**
     * Lifecycle hooks hold no state here, so an override gains nothing by calling super.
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

    /**
     * The entries value is discarded without checks, so zero, negative or very large counts leave
     * no trace.
     */
    @Override
    public void dispatcherUpdateEntries(MessageDispatcher dispatcher, long entries) {
    }

    /**
     * Hands back the task unwrapped, so execution runs exactly as it would without
     * instrumentation.
     */
    @Override
    public Runnable dispatcherExecute(MessageDispatcher dispatcher, ExecutorService executor, Runnable task) {
        // Because the returned Runnable runs in place of task, an override that wraps it must
        // still call task.run() inside the wrapper, or the submitted work is lost.
        return task;
    }

    /**
     * Hooks that return a context return EMPTY_CONTEXT, which is null, and hooks that take a
     * context ignore it.
     */
    @Override
    public Object systemMessageSent(ActorRef receiver, SystemMessage message) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object systemMessageReceived(ActorRef receiver, SystemMessage message, Object systemMessageContext) {
        // The incoming context is not passed on. The result is null even when a non-null context
        // arrives, so no value survives from one hook to the next.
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
        // The result is the same null for every message and sender, so nothing told here can be
        // matched up later through its context.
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
        // With no arguments to inspect, this always returns null. Only an override can give the
        // buffer foreach hooks a shared trace context.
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

    /**
     * The cause is neither logged nor rethrown, so actor failures reach instrumentation only
     * through an override.
     */
    @Override
    public void eventActorFailure(ActorRef actor, Throwable cause) {
    }

    @Override
    public void recoveryStarted(ActorRef actor) {
    }

    @Override
    public void recoveryDone(ActorRef actor) {
    }

    @Override
    public void recoveryFailed(ActorRef actor, Throwable throwable, Object event) {
    }

    /**
     * The permit counts are ignored.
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
}
