/*
 * Wraps methods of the class that streams through this visitor. visitMethod renames each listed
 * method to its $$original name and records its access flags. visitEnd then reads the wrapper
 * class and copies each wrapper under the target's name with the original's name and flags. It
 * redirects the wrapper's calls before emitting it. Work counts as done only when every listed
 * method had both an original and a wrapper, and the missing entries are kept for the failure
 * message.
 */
package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.InsnList;
import cinnamon.shaded.asm.tree.MethodInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renames each wrapped method m to m$$original and installs the wrapper read from the reader
 * under m. In the wrapper, a call to OriginalMethod.call*() becomes a call to m$$original with the
 * wrapper's own arguments, and so does a direct call to m itself.
 */
public class MethodWrappingClassVisitor extends BaseClassVisitor {

  public static final String ORIGINAL_SUFFIX = "$$original";
  private static final String ORIGINAL_METHOD = "cinnamon/agent/api/OriginalMethod";

  /**
   * Keys and values are a name plus a descriptor, such as phi(J)D. Each value is looked up in the
   * reader's class, where that class's own name in descriptors reads as the target's.
   */
  private final Map<String, String> methods;
  private final ClassReader reader;
  private final String readerClassName;
  /**
   * The access flags of each original method found, by name and descriptor.
   */
  private final Map<String, Integer> originals = new LinkedHashMap<>();
  private final List<String> missing = new ArrayList<>();
  private boolean isInterface = false;

  /**
   * @param methods maps each original's name and descriptor to its wrapper's, which has the same
   *                descriptor
   */
  public MethodWrappingClassVisitor(BaseClassVisitor next, Map<String, String> methods, ClassReader reader, String readerClassName) {
    super(next);
    this.methods = methods;
    this.reader = reader;
    this.readerClassName = readerClassName;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    isInterface = (access & ACC_INTERFACE) != 0;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (methods.containsKey(name + desc)) {
      originals.put(name + desc, access);
      return super.visitMethod(access, name + ORIGINAL_SUFFIX, desc, signature, exceptions);
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public void visitEnd() {
    ClassNode source = Members.read(reader);
    for (Map.Entry<String, String> entry : methods.entrySet()) {
      Integer access = originals.get(entry.getKey());
      MethodNode wrapper = Members.method(source, entry.getValue(), targetClass);
      if (access == null || wrapper == null) {
        // An entry reads like phi(J)D when no original was seen, and like phi(J)D (no phi(J)D in
        // R), R being readerClassName, when only the wrapper was absent.
        missing.add(entry.getKey() + (access == null ? "" : " (no " + entry.getValue() + " in " + readerClassName + ")"));
      } else {
        wrapper = Members.rebase(wrapper, readerClassName, targetClass);
        int paren = entry.getKey().indexOf('(');
        wrapper.name = entry.getKey().substring(0, paren);
        // The wrapper takes the original's access flags, so a static or private original gives a
        // static or private wrapper, whatever the reader class declared.
        wrapper.access = access;
        redirect(wrapper, wrapper.name, entry.getKey().substring(paren));
        wrapper.accept(cv);
      }
    }
    if (missing.isEmpty()) workIsDone();
    super.visitEnd();
  }

  private void redirect(MethodNode wrapper, String name, String desc) {
    boolean isStatic = (wrapper.access & ACC_STATIC) != 0;
    // The renamed original keeps these same flags. The call is therefore INVOKESTATIC for a static
    // method, INVOKESPECIAL for a private instance method, INVOKEINTERFACE in an interface, and
    // INVOKEVIRTUAL otherwise.
    int opcode = isStatic ? INVOKESTATIC : (wrapper.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : isInterface ? INVOKEINTERFACE : INVOKEVIRTUAL;
    for (AbstractInsnNode insn : wrapper.instructions.toArray()) {
      if (!(insn instanceof MethodInsnNode)) continue;
      MethodInsnNode call = (MethodInsnNode) insn;
      MethodInsnNode original = new MethodInsnNode(opcode, targetClass, name + ORIGINAL_SUFFIX, desc, isInterface);
      if (ORIGINAL_METHOD.equals(call.owner) && call.name.startsWith("call")) {
        InsnList load = new InsnList();
        // Reloads the wrapper's own parameters in order. For an instance method with
        // (JLjava/lang/Object;)V that is ALOAD 0, LLOAD 1, ALOAD 3, because a long takes two
        // slots.
        int slot = 0;
        if (!isStatic) load.add(new VarInsnNode(ALOAD, slot++));
        for (Type arg : Type.getArgumentTypes(desc)) {
          load.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
          slot += arg.getSize();
        }
        load.add(original);
        // The placeholder takes no arguments. Putting the loads and the call after it and then
        // removing it leaves the original's result where the placeholder's would have been.
        wrapper.instructions.insert(call, load);
        wrapper.instructions.remove(call);
      } else if (targetClass.equals(call.owner) && name.equals(call.name) && desc.equals(call.desc)) {
        wrapper.instructions.set(call, original);
      }
    }
  }

  @Override
  protected String unfinishedWorkMessage() {
    return "Unable to wrap " + missing + " in class `" + getWorkingClass() + "`";
  }
}
