package scala.concurrent.impl;

import scala.concurrent.Future;

/**
 * Same-name copy of impl.Promise.DefaultPromise, read as bytes only.
 */
public abstract class Promise$DefaultPromise<T> implements Future<T> {
    Object cnmMetadata;

    public Object cnmMetadata() {
        return cnmMetadata;
    }

    public void cnmMetadata_$eq(Object metadata) {
        cnmMetadata = metadata;
    }

    /**
     * Inlined at the end of the constructor.
     */
    public void cnmInitializePromise() {
        if (Promise$.MODULE$.cnmHasInstrumentation()) {
            Promise$.MODULE$.cnmInstrumentation().futureCreated(this);
        }
    }
}
