package scala.util;

/**
 * Compile-time copy of the case class Success, not final, so that InstrumentedSuccess can extend
 * it; the agent makes the real one non-final.
 */
public class Success<T> extends Try<T> {
    public Success(T value) {
    }

    public T value() {
        return null;
    }
}
