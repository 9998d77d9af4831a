package cinnamon.agent.core.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * Names a member (a field name, or a method's name plus descriptor) or a class, with the access
 * flags to give it and, for renames, its new name.
 */
public final class NameAndAccess {

  /**
   * Keeps the member's own access flags. Note that 0 is a real value: no flags at all.
   */
  public static final int UNSPECIFIED = -1;

  /**
   * Renames a member; applied to the name only, never to the descriptor.
   */
  @FunctionalInterface
  public interface NameTransformer {
    String transform(String name);
  }

  private final String name;
  private final int access;
  private final String newName;

  public NameAndAccess(String name) {
    this(name, UNSPECIFIED);
  }

  public NameAndAccess(String name, int access) {
    this(name, access, name);
  }

  private NameAndAccess(String name, int access, String newName) {
    this.name = name;
    this.access = access;
    this.newName = newName;
  }

  public String getName() {
    return name;
  }

  public int getAccess() {
    return access;
  }

  public String getNewName() {
    return newName;
  }

  public static List<NameAndAccess> convert(String... names) {
    return convert(name -> name, names);
  }

  /**
   * For "apply(I)I" the transformer gets "apply", and the descriptor is kept after the new name.
   */
  public static List<NameAndAccess> convert(NameTransformer nameTransformer, String... names) {
    List<NameAndAccess> result = new ArrayList<>(names.length);
    for (String name : names) {
      int paren = name.indexOf('(');
      String newName = paren < 0 ? nameTransformer.transform(name)
          : nameTransformer.transform(name.substring(0, paren)) + name.substring(paren);
      result.add(new NameAndAccess(name, UNSPECIFIED, newName));
    }
    return result;
  }

  @Override
  public String toString() {
    return name.equals(newName) ? name : name + " -> " + newName;
  }
}
