package cinnamon.shaded.datastructure;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Tools for working with streams.
 */
public final class Streams {

  /**
   * Counts down from one bound to the other, both included: (3, 0) gives 3, 2, 1, 0.
   */
  public static Stream<Integer> descendingRange(int from, int to) {
    return IntStream.rangeClosed(to, from).map(i -> from + to - i).boxed();
  }

  /**
   * A stream of the value if present, else an empty stream.
   */
  public static <T> Stream<T> maybe(Optional<T> optional) {
    return optional.map(Stream::of).orElseGet(Stream::empty);
  }

  /**
   * Lets functions that throw checked exceptions run inside streams; the exception passes through
   * unchanged.
   */
  public static final class Exceptional {

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
      R apply(T value) throws Throwable;
    }

    public static <T, R> Function<T, R> function(ThrowingFunction<T, R> function) {
      return value -> {
        try {
          return function.apply(value);
        } catch (Throwable t) {
          throw Exceptional.<RuntimeException>sneaky(t);
        }
      };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
      throw (E) t;
    }
  }
}
