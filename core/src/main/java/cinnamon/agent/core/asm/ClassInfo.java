package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.logging.Logger;

/**
 * The header of a class file: its super class, interfaces and whether it is an interface. A class
 * whose file cannot be found does not exist and counts as a direct subclass of Object.
 */
public final class ClassInfo {

  private static final Logger LOG = CoreAgent.getLog(ClassInfo.class.getSimpleName());
  private static final String OBJECT = "java/lang/Object";
  private static final String[] NONE = new String[0];

  private final ClassInfoFactory factory;
  private final String name;
  private final boolean exists;
  private final String superName;
  private final String[] interfaces;
  private final boolean isInterface;

  ClassInfo(ClassInfoFactory factory, String name, byte[] bytes) {
    this.factory = factory;
    this.name = name;
    ClassReader reader = null;
    if (bytes != null) {
      try {
        reader = new ClassReader(bytes);
      } catch (RuntimeException e) {
        LOG.debug(() -> "Unreadable class file for " + name + ": " + e);
      }
    } else {
      LOG.debug(() -> "No class file for " + name);
    }
    this.exists = reader != null;
    this.superName = reader != null ? reader.getSuperName() : (OBJECT.equals(name) ? null : OBJECT);
    this.interfaces = reader != null ? reader.getInterfaces() : NONE;
    this.isInterface = reader != null && (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }

  public String getName() {
    return name;
  }

  /**
   * Null for java/lang/Object only.
   */
  public String getSuperName() {
    return superName;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  public boolean isInterface() {
    return isInterface;
  }

  public boolean exists() {
    return exists;
  }

  public ClassInfo getSuperclass() {
    return superName == null ? null : factory.getClassInfo(superName);
  }

  /**
   * True when the other class is this one, or has it among its super classes or interfaces.
   */
  public boolean isAssignableFrom(ClassInfo other) {
    if (name.equals(other.name)) return true;
    ClassInfo superclass = other.getSuperclass();
    if (superclass != null && isAssignableFrom(superclass)) return true;
    for (String itf : other.interfaces) {
      if (isAssignableFrom(factory.getClassInfo(itf))) return true;
    }
    return false;
  }
}
