package scala.concurrent.impl;

import scala.concurrent.Future;
import scala.util.Success;

/**
 * Same-name copy of impl.Promise.KeptPromise.Successful, read as bytes only: its constructor replaces
 * the real one, which stores the result and calls empty trait initialisers.
 */
public abstract class Promise$KeptPromise$Successful<T> implements Future<T> {
    private final Success<T> result;
    Object cnmMetadata;

    /**
     * The already completed promise is created and completing at once; it keeps the tagged value.
     */
    @SuppressWarnings("unchecked")
    public Promise$KeptPromise$Successful(Success<T> value) {
        result = (Success<T>) value.cnmFutureCreatedAndCompleting(this);
    }

    public Object cnmMetadata() {
        return cnmMetadata;
    }

    public void cnmMetadata_$eq(Object metadata) {
        cnmMetadata = metadata;
    }
}
