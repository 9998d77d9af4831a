/*
 * Gives every future hook a do-nothing body: hooks that return a context hand back the
 * EMPTY_CONTEXT marker, and the void hooks ignore their arguments. Being abstract, it serves as a
 * base for instrumentations that override only the hooks they need, while every other hook stays a
 * no-op that still returns a valid context.
 */
package cinnamon.instrument.scala.future;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public abstract class EmptyScalaFutureInstrumentation extends ScalaFutureInstrumentation {
    @Override
    public void futureCreated(Future<?> future) {}
    @Override
    public Object futureCompleting(Future<?> future) {
        return EMPTY_CONTEXT;
    }
    @Override
    public Object futureRunnableScheduled(Future<?> future, ExecutionContext context) {
        return EMPTY_CONTEXT;
    }
    @Override
    public Object futureRunnableStarted(Future<?> future, ExecutionContext context, Object previousContext) {
        return EMPTY_CONTEXT;
    }
    @Override
    public void futureRunnableCompleted(Future<?> future, ExecutionContext context, Object previousContext) {}
    @Override
    public Object futureCallbackAdded(Future<?> future, ExecutionContext context) {
        return EMPTY_CONTEXT;
    }
    @Override
    public Object futureCallbackScheduled(
        Future<?> future, ExecutionContext context, Object runnableContext, Object callbackContext
    ) {
        return EMPTY_CONTEXT;
    }
    @Override
    public Object futureCallbackStarted(Future<?> future, ExecutionContext context, Object previousContext) {
        return EMPTY_CONTEXT;
    }
    @Override
    public void futureCallbackCompleted(Future<?> future, ExecutionContext context, Object previousContext) {}
    @Override
    public Object futureSyncCallbackStarted(Future<?> future, Object previousContext) {
        return EMPTY_CONTEXT;
    }
    @Override
    public void futureSyncCallbackCompleted(Future<?> future, Object previousContext) {}
}
