/*
 * Stores one metadata object per future in the cnmMetadata field of scala.concurrent.impl.Promise.
 * Futures that are not such a Promise carry nothing: attaching to them is ignored, and reading or
 * removing yields null.
 */
package cinnamon.instrument.scala.future;

import scala.concurrent.Future;
import scala.concurrent.impl.Promise;

public class ScalaFutureMetadata {
    public static final ScalaFutureMetadata DEFAULT = new ScalaFutureMetadata();

    public void attachTo(Future<?> future, Object metadata) {
        if (future instanceof Promise<?>) {
            ((Promise<?>)future).cnmMetadata_$eq(metadata);
        }
    }
    public Object extractFrom(Future<?> future) {
        if (future instanceof Promise<?>) {
            return ((Promise<?>)future).cnmMetadata();
        }
        else {
            return null;
        }
    }
    /**
     * Returns the stored value and nulls the field, so a second removal returns null.
     */
    public Object removeFrom(Future<?> future) {
        if (future instanceof Promise<?>) {
            Promise<?> promise = (Promise<?>)future;
            Object metadata = promise.cnmMetadata();
            promise.cnmMetadata_$eq(null);
            return metadata;
        }
        else {
            return null;
        }
    }
}
