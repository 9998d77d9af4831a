package scala.util;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import scala.concurrent.Future;
import scala.concurrent.impl.Promise$;

/**
 * Same-name copy of scala.util.Try, read as bytes only: the agent adds the two cnm methods, which
 * tag the value that completes a future with the instrumentation's context.
 */
public abstract class Try<T> {

    public Try<T> cnmFutureCompleting(Future<?> future) {
        if (!Promise$.MODULE$.cnmHasInstrumentation()) return this;
        return Try$.MODULE$.cnmInstrumented(this, Promise$.MODULE$.cnmInstrumentation().futureCompleting(future));
    }

    /**
     * For promises that are complete when they are created.
     */
    public Try<T> cnmFutureCreatedAndCompleting(Future<?> future) {
        if (!Promise$.MODULE$.cnmHasInstrumentation()) return this;
        ScalaFutureInstrumentation instrumentation = Promise$.MODULE$.cnmInstrumentation();
        instrumentation.futureCreated(future);
        return Try$.MODULE$.cnmInstrumented(this, instrumentation.futureCompleting(future));
    }
}
