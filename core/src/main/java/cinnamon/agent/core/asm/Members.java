package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldNode;
import cinnamon.shaded.asm.tree.MethodNode;

/**
 * Finds the members of a helper class and copies them under the target class's name, for the
 * transformers that add or inline helper code.
 */
public final class Members {

  private Members() {
  }

  public static ClassNode read(ClassReader reader) {
    ClassNode node = new ClassNode();
    reader.accept(node, 0);
    return node;
  }

  /**
   * @param nameAndDesc the method's name and descriptor as the target class will have it, e.g.
   *                    "apply(I)I": the source class's name in the descriptor reads as the target's
   * @return the method, or null when the class has none such
   */
  public static MethodNode method(ClassNode node, String nameAndDesc, String targetClass) {
    for (MethodNode method : node.methods) {
      if (nameAndDesc.equals(method.name + method.desc.replace(node.name, targetClass))) return method;
    }
    return null;
  }

  public static FieldNode field(ClassNode node, String name) {
    for (FieldNode field : node.fields) {
      if (name.equals(field.name)) return field;
    }
    return null;
  }

  /**
   * A copy of the method with the source class's name replaced by the target's.
   */
  public static MethodNode rebase(MethodNode method, String sourceClass, String targetClass) {
    ClassNode copy = new ClassNode();
    method.accept(new ClassRebasingClassVisitor(BaseClassVisitor.root(copy, targetClass), sourceClass));
    return copy.methods.get(0);
  }

  public static FieldNode rebase(FieldNode field, String sourceClass, String targetClass) {
    ClassNode copy = new ClassNode();
    field.accept(new ClassRebasingClassVisitor(BaseClassVisitor.root(copy, targetClass), sourceClass));
    return copy.fields.get(0);
  }
}
