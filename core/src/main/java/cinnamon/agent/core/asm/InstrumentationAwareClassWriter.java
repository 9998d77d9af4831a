package cinnamon.agent.core.asm;

import cinnamon.agent.core.util.Resources;
import cinnamon.shaded.asm.ClassWriter;

/**
 * Works out common super classes for frame computation from the class files in the resources,
 * because the classes being transformed must not be loaded.
 */
public class InstrumentationAwareClassWriter extends ClassWriter {

  private final ClassInfoFactory classInfoFactory;

  public InstrumentationAwareClassWriter(int flags, Resources resources) {
    super(flags);
    this.classInfoFactory = ClassInfoFactory.using(resources);
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    ClassInfo info1 = classInfoFactory.getClassInfo(type1);
    ClassInfo info2 = classInfoFactory.getClassInfo(type2);
    if (info1.isAssignableFrom(info2)) return type1;
    if (info2.isAssignableFrom(info1)) return type2;
    if (info1.isInterface() || info2.isInterface()) return "java/lang/Object";
    ClassInfo common = info1.getSuperclass();
    while (common != null && !common.isAssignableFrom(info2)) {
      common = common.getSuperclass();
    }
    return common != null ? common.getName() : "java/lang/Object";
  }
}
