package scala.util;

/**
 * Same-name copy of the companion object of Try, read as bytes only.
 */
public final class Try$ {
    public static Try$ MODULE$;

    /**
     * The value tagged with the context; an already tagged value gets the new one. Each branch
     * returns on its own, so no frame merges the two instrumented types.
     */
    public <T> Try<T> cnmInstrumented(Try<T> value, Object context) {
        if (context == null) return value;
        if (value instanceof Success) return new Try$InstrumentedSuccess<>(((Success<T>) value).value(), context);
        return new Try$InstrumentedFailure<>(((Failure<T>) value).exception(), context);
    }

    public Object cnmGetContext(Try<?> value) {
        if (value instanceof Try$InstrumentedSuccess) return ((Try$InstrumentedSuccess<?>) value).cnmContext();
        if (value instanceof Try$InstrumentedFailure) return ((Try$InstrumentedFailure<?>) value).cnmContext();
        return null;
    }
}
