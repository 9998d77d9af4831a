/*
 * Created by InstrumentedFuture$.apply, which hands it to the prepared executor and returns its
 * future. The constructor reports the body as scheduled. run reports it as started, evaluates the
 * body, completes the promise and reports completion. The context from scheduling is passed to the
 * start report, and the value the start report returns is passed to the completion report.
 */
package scala.concurrent;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import scala.Function0;
import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;
import scala.util.control.NonFatal$;

/**
 * Runs the body of Future.apply and completes its future with the result. A plain Runnable, so
 * batching executors do not batch it.
 */
public final class InstrumentedPromiseCompleter<T> implements Runnable {
    private final Function0<T> body;
    private final ExecutionContext executor;
    private final Promise<T> promise = Promise$.MODULE$.apply();
    /**
     * Context returned when scheduling is reported, later given to futureRunnableStarted; null
     * when instrumentation is off at construction.
     */
    private final Object scheduled;

    public InstrumentedPromiseCompleter(Function0<T> body, ExecutionContext executor) {
        this.body = body;
        this.executor = executor;
        // The promise field initializer has already run, so future() here is the same future the
        // caller gets back.
        scheduled = scala.concurrent.impl.Promise$.MODULE$.cnmHasInstrumentation()
                ? scala.concurrent.impl.Promise$.MODULE$.cnmInstrumentation().futureRunnableScheduled(future(), executor)
                : null;
    }

    public Future<T> future() {
        return promise.future();
    }

    @Override
    public void run() {
        // The flag is read again at run time, and this one reading gates both the start and
        // completion reports so they always pair.
        boolean instrumented = scala.concurrent.impl.Promise$.MODULE$.cnmHasInstrumentation();
        ScalaFutureInstrumentation instrumentation = scala.concurrent.impl.Promise$.MODULE$.cnmInstrumentation();
        Object previous = instrumented ? instrumentation.futureRunnableStarted(future(), executor, scheduled) : null;
        try {
            Try<T> result;
            try {
                result = new Success<>(body.apply());
            } catch (Throwable e) {
                // Fatal throwables are rethrown and leave the promise incomplete, though the
                // finally block still reports completion.
                if (!NonFatal$.MODULE$.apply(e)) throw e;
                result = new Failure<>(e);
            }
            promise.tryComplete(result);
        } finally {
            // Runs after success, non-fatal failure or a fatal rethrow.
            if (instrumented) instrumentation.futureRunnableCompleted(future(), executor, previous);
        }
    }
}
