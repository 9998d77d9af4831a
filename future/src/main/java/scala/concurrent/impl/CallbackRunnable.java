package scala.concurrent.impl;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.util.Try;
import scala.util.Try$;

/**
 * Same-name copy of impl.CallbackRunnable, read as bytes only: the runnable that runs one
 * onComplete callback reports when it is added, scheduled, started and completed.
 */
public final class CallbackRunnable<T> {
    private Future<?> cnmFuture;
    private Object cnmContext;
    private Object cnmScheduledContext;

    /**
     * Declared for the members below; the real accessor is called.
     */
    public ExecutionContext executor() {
        return null;
    }

    /**
     * Chained after the runnable is created in onComplete.
     */
    public CallbackRunnable<T> cnmFutureCallbackAdded(Future<?> future) {
        cnmFuture = future;
        if (Promise$.MODULE$.cnmHasInstrumentation()) {
            cnmContext = Promise$.MODULE$.cnmInstrumentation().futureCallbackAdded(future, executor());
        }
        return this;
    }

    /**
     * Reports the callback as scheduled before the original hands the runnable to its executor.
     */
    public void aroundExecuteWithValue(Try<T> value) {
        if (Promise$.MODULE$.cnmHasInstrumentation() && cnmFuture != null) {
            cnmScheduledContext = Promise$.MODULE$.cnmInstrumentation()
                    .futureCallbackScheduled(cnmFuture, executor(), Try$.MODULE$.cnmGetContext(value), cnmContext);
        }
        OriginalMethod.callVoid();
    }

    public void aroundRun() {
        if (Promise$.MODULE$.cnmHasInstrumentation() && cnmFuture != null) {
            ScalaFutureInstrumentation instrumentation = Promise$.MODULE$.cnmInstrumentation();
            Object previous = instrumentation.futureCallbackStarted(cnmFuture, executor(), cnmScheduledContext);
            try {
                OriginalMethod.callVoid();
            } finally {
                instrumentation.futureCallbackCompleted(cnmFuture, executor(), previous);
            }
        } else {
            OriginalMethod.callVoid();
        }
    }
}
