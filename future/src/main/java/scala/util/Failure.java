package scala.util;

/**
 * Compile-time copy of the case class Failure, not final, so that InstrumentedFailure can extend
 * it; the agent makes the real one non-final.
 */
public class Failure<T> extends Try<T> {
    public Failure(Throwable exception) {
    }

    public Throwable exception() {
        return null;
    }
}
