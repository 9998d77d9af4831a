package scala.concurrent;

/**
 * Its apply replaces the body of Future.apply, which otherwise maps over Future.unit: the body runs
 * as a runnable of its own, which reports being scheduled, started and completed.
 */
public final class InstrumentedFuture$ {

    public <T> Future<T> apply(scala.Function0<T> body, ExecutionContext executor) {
        InstrumentedPromiseCompleter<T> completer = new InstrumentedPromiseCompleter<>(body, executor);
        executor.prepare().execute(completer);
        return completer.future();
    }
}
