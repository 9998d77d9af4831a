package scala.concurrent.impl;

import scala.concurrent.Future;
import scala.util.Failure;

/**
 * Same-name copy of impl.Promise.KeptPromise.Failed, read as bytes only: its constructor replaces
 * the real one, which stores the result and calls empty trait initialisers.
 */
public abstract class Promise$KeptPromise$Failed<T> implements Future<T> {
    private final Failure<T> result;
    Object cnmMetadata;

    /**
     * The already completed promise is created and completing at once; it keeps the tagged value.
     */
    @SuppressWarnings("unchecked")
    public Promise$KeptPromise$Failed(Failure<T> value) {
        result = (Failure<T>) value.cnmFutureCreatedAndCompleting(this);
    }

    public Object cnmMetadata() {
        return cnmMetadata;
    }

    public void cnmMetadata_$eq(Object metadata) {
        cnmMetadata = metadata;
    }
}
