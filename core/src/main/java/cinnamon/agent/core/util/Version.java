/*
 * Parses dotted version strings such as "2.13.8" or "2.12.0-RC1" into three numbers plus a suffix.
 * Ordering compares the numbers in turn and then the suffix as a string, and equality follows that
 * ordering.
 */
package cinnamon.agent.core.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Version implements Comparable<Version> {
  public static final Version ZERO = new Version("");

  private final int[] numbers = new int[]{0, 0, 0};
  private final String rest;

  public Version(String version) {
    // Splits on dots and hyphens, and the parts that parse as integers fill the three slots in
    // order, with missing ones left at 0. For example, "2.12.0-RC1" gives [2, 12, 0] with rest
    // "RC1", and "2.13" gives [2, 13, 0].
    String[] split = version.split("[.-]");
    int i = 0;
    for (int j = 0; j < 3; ++j) {
      if (i < split.length)
        try {
          numbers[j] = Integer.parseInt(split[i]);
          i++;
        } catch (NumberFormatException e) {
          // A part that isn't a number sets this slot to MAX_VALUE without advancing i, so later
          // slots retry the same part. For example, "2.x.5" gives [2, MAX, MAX] with rest "x-5".
          numbers[j] = Integer.MAX_VALUE;
        }
    }
    rest = i >= split.length ? "" : String.join("-", Arrays.asList(Arrays.copyOfRange(split, i, split.length)));
  }

  @Override
  public int hashCode() {
    int hash = 0;
    for (int i = 0; i < 3; ++i)
      hash = (hash + numbers[i]) * -1640532531;
    if (!rest.isEmpty()) hash = (hash + rest.hashCode()) * -1640532531;
    return Integer.reverseBytes(hash) * -1640532531;
  }

  @Override
  public boolean equals(Object o) {
    // Versions with the same numbers and suffix are equal whatever text they came from, e.g.
    // "2.13" and "2.13.0".
    return o != null && o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int compareTo(Version o) {
    for (int i = 0; i < 3; ++i) {
      int d = numbers[i] - o.numbers[i];
      if (d != 0) return d;
    }
    return rest.compareTo(o.rest);
  }

  @Override
  public String toString() {
    // Slots set to MAX_VALUE are left out, so "2.x.5" prints as "2-x-5".
    return String.join(".", Arrays.stream(numbers)
        .filter(i -> i < Integer.MAX_VALUE)
        .mapToObj(Integer::toString)
        .collect(Collectors.toList())) + (rest.isEmpty() ? rest : "-" + rest);
  }
}
