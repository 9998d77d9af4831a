package cinnamon.agent.core.asm;

import cinnamon.agent.core.util.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out ClassInfo for internal class names, read from the class files in the given resources
 * and never loaded. Created for every transformed class, so it reads nothing until asked.
 */
public final class ClassInfoFactory {

  private final Resources resources;
  private final Map<String, ClassInfo> cache = new HashMap<>();

  private ClassInfoFactory(Resources resources) {
    this.resources = resources;
  }

  public static ClassInfoFactory using(Resources resources) {
    return new ClassInfoFactory(resources);
  }

  public ClassInfo getClassInfo(String internalName) {
    ClassInfo info = cache.get(internalName);
    if (info == null) {
      info = new ClassInfo(this, internalName, resources.getClassBytes(internalName));
      cache.put(internalName, info);
    }
    return info;
  }
}
