/*
 * Builds combinations of list elements. allCombinations streams the combinations for each size
 * that Streams.descendingRange yields from the list size down, and combinations recurses over
 * sublists. Each combination keeps the elements' original order, and concat and prepend return new
 * lists without changing their inputs.
 */
package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Tools for working with lists.
 */
public final class Lists {

  public static <T> Stream<List<T>> allCombinations(List<T> items) {
    return Streams.descendingRange(items.size(), 0).flatMap(size -> combinations(items, size));
  }

  public static <T> Stream<List<T>> combinations(List<T> items, int k) {
    if (k == 0) {
      return Stream.of(Collections.emptyList());
    } else {
      // Each index i heads the combinations drawn from the elements after i, so [a,b,c] with k=2
      // gives [a,b], [a,c], [b,c]; an index with too few elements left, or any k above the list
      // size, contributes nothing.
      return IntStream.range(0, items.size()).boxed().flatMap(i -> {
        T item = items.get(i);
        Stream<List<T>> remainingCombinations = combinations(items.subList(i + 1, items.size()), k - 1);
        return remainingCombinations.map(remainingItems -> prepend(item, remainingItems));
      });
    }
  }

  public static <T> List<T> concat(List<T> a, List<T> b) {
    List<T> combined = new ArrayList<>(a.size() + b.size());
    combined.addAll(a);
    combined.addAll(b);
    return combined;
  }

  public static <T> List<T> prepend(T item, List<T> items) {
    List<T> copy = new ArrayList<>(items.size() + 1);
    copy.add(item);
    copy.addAll(1, items);
    return copy;
  }
}
