package scala.util;

/**
 * A Success that carries the context of the future it completed. It equals and prints as a plain
 * Success, and is serialized as one.
 */
public class Try$InstrumentedSuccess<T> extends Success<T> {
    private final transient Object cnmContext;

    public Try$InstrumentedSuccess(T value, Object cnmContext) {
        super(value);
        this.cnmContext = cnmContext;
    }

    public Object cnmContext() {
        return cnmContext;
    }

    private Object writeReplace() {
        return new Success<T>(value());
    }
}
