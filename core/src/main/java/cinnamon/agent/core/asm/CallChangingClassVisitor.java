/*
 * Rewrites calls inside one method of the visited class. Each invocation that matches an owner,
 * name, descriptor and, optionally, an opcode is redirected to another owner, name and descriptor,
 * optionally with a new opcode. Calls in other methods, and calls that do not match, pass through
 * unchanged. If no call is replaced, this visitor's unfinishedWorkMessage reaches the shared error
 * container at visitEnd.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.util.Printer;
import cinnamon.shaded.logging.Logger;

public class CallChangingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG = CoreAgent.getLog(CallChangingClassVisitor.class.getSimpleName());

  private class CallChangingMethodVisitor extends MethodVisitor {
    public CallChangingMethodVisitor(MethodVisitor mv) {
      super(ASM6, mv);
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean isInterface) {
      // ANYOP as the original opcode matches both INVOKESTATIC and INVOKEVIRTUAL calls to the same
      // target. Every matching call in the method is replaced, not just the first.
      if ((originalOpcode == ANYOP || originalOpcode == opcode) &&
              CallChangingClassVisitor.this.originalClass.equals(owner) &&
              CallChangingClassVisitor.this.originalMethodName.equals(name) &&
              CallChangingClassVisitor.this.originalMethodDesc.equals(descriptor)) {
        // With ANYOP as the replacement opcode, the call keeps its own opcode: an INVOKEVIRTUAL
        // stays INVOKEVIRTUAL and only its owner, name and descriptor change.
        int actualReplacementOpcode = CallChangingClassVisitor.this.replacementOpcode == ANYOP ? opcode : CallChangingClassVisitor.this.replacementOpcode;
        LOG.trace(() -> "Changing call in " +
                CallChangingClassVisitor.this.methodToChangeName + " from " +
                Printer.OPCODES[opcode] +
                CallChangingClassVisitor.this.originalClass + "." +
                CallChangingClassVisitor.this.originalMethodName +
                CallChangingClassVisitor.this.originalMethodDesc +
                " -> " +
                Printer.OPCODES[actualReplacementOpcode] +
                CallChangingClassVisitor.this.replacementClass + "." +
                CallChangingClassVisitor.this.replacementMethodName +
                CallChangingClassVisitor.this.replacementMethodDesc);
        // The isInterface flag of the original call is kept with its opcode; a new opcode calls an
        // interface only if it is INVOKEINTERFACE, so a static redirect to a class links.
        final boolean replacementIsInterface = CallChangingClassVisitor.this.replacementOpcode == ANYOP ? isInterface : actualReplacementOpcode == INVOKEINTERFACE;
        super.visitMethodInsn(actualReplacementOpcode, CallChangingClassVisitor.this.replacementClass,
                CallChangingClassVisitor.this.replacementMethodName, CallChangingClassVisitor.this.replacementMethodDesc, replacementIsInterface);
        // Marks success on the first replacement, and the flag stays set for later matches.
        workIsDone();
      } else {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      }
    }
  }

  /**
   * Usable as a wildcard because none of the JVM invoke opcodes has the value 0.
   */
  public static final int ANYOP = 0;

  private final String methodToChangeName;
  private final String methodToChangeDesc;
  private final int originalOpcode;
  private final String originalClass;
  private final String originalMethodName;
  private final String originalMethodDesc;
  private final int replacementOpcode;
  private final String replacementClass;
  private final String replacementMethodName;
  private final String replacementMethodDesc;

  public CallChangingClassVisitor(BaseClassVisitor baseClassVisitor,
          String methodToChangeSig, int originalOpcode, String originalClass, String originalMethodSig,
          int replacementOpcode, String replacementClass, String replacementMethodSig) {
    super(baseClassVisitor);
    // Signatures are split at the first '(', so "handle(Ljava/lang/String;)V" gives the name
    // "handle" and the descriptor "(Ljava/lang/String;)V". A signature without '(' makes indexOf
    // return -1, and substring then throws.
    int openingParenTarget = methodToChangeSig.indexOf('(');
    methodToChangeName = methodToChangeSig.substring(0, openingParenTarget);
    methodToChangeDesc = methodToChangeSig.substring(openingParenTarget);
    this.originalOpcode = originalOpcode;
    this.originalClass = originalClass;
    int openingParenOriginal = originalMethodSig.indexOf('(');
    originalMethodName = originalMethodSig.substring(0, openingParenOriginal);
    originalMethodDesc = originalMethodSig.substring(openingParenOriginal);
    this.replacementOpcode = replacementOpcode;
    this.replacementClass = replacementClass;
    int openingParenReplacement = replacementMethodSig.indexOf('(');
    replacementMethodName = replacementMethodSig.substring(0, openingParenReplacement);
    replacementMethodDesc = replacementMethodSig.substring(openingParenReplacement);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The delegate's visitor is obtained first so that the wrapper forwards into the rest of the
    // chain. Only a method whose name and descriptor both match is wrapped, so an overload with
    // another descriptor is left alone.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (methodToChangeName.equals(name) && methodToChangeDesc.equals(desc)) {
      return new CallChangingMethodVisitor(mv);
    } else {
      return mv;
    }
  }

  @Override
  protected String unfinishedWorkMessage() {
    // Reports the class seen in visit (getWorkingClass), not the chain's targetClass field.
    return "Unable to change call to `" + originalMethodName + originalMethodDesc +
            "` in class `" + originalClass +
            "` to call to `" + replacementMethodName + replacementMethodDesc +
            "` in class `" + replacementClass +
            "` in `" + methodToChangeName + methodToChangeDesc +
            "` in class `" + getWorkingClass() + "`";
  }
}
