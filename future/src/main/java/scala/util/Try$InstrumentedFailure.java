package scala.util;

/**
 * A Failure that carries the context of the future it completed. It equals and prints as a plain
 * Failure, and is serialized as one.
 */
public class Try$InstrumentedFailure<T> extends Failure<T> {
    private final transient Object cnmContext;

    public Try$InstrumentedFailure(Throwable exception, Object cnmContext) {
        super(exception);
        this.cnmContext = cnmContext;
    }

    public Object cnmContext() {
        return cnmContext;
    }

    private Object writeReplace() {
        return new Failure<T>(exception());
    }
}
