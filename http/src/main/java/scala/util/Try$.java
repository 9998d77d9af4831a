package scala.util;

/**
 * Declares, for compiling the FastFuture copies only, the members that the Scala Future
 * instrumentation adds to Try$ as it loads. Left out of the jars; a Scala object Try here would
 * hide the class Try.
 */
public final class Try$ {
    public static Try$ MODULE$;

    public <T> Try<T> cnmInstrumented(Try<T> value, Object context) {
        return value;
    }

    public Object cnmGetContext(Try<?> value) {
        return null;
    }
}
