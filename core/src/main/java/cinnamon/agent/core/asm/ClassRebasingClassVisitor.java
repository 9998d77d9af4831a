/*
 * Copies a class while replacing each literal occurrence of a source class name with the chain's
 * target class. The replacement covers member descriptors and signatures, instruction owners and
 * type operands, invokedynamic handles and arguments, annotations, local variable entries and
 * stack map frames. Field and method visitors are wrapped so that bodies are rewritten as they
 * stream through. The substitution is plain text: with source a/Foo, the descriptor La/Foo$Bar;
 * becomes the target name followed by $Bar;. The visitor marks itself done at visitEnd.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.AnnotationVisitor;
import cinnamon.shaded.asm.Attribute;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.Handle;
import cinnamon.shaded.asm.Label;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.TypePath;
import cinnamon.shaded.logging.Logger;

import java.util.regex.Pattern;

public class ClassRebasingClassVisitor extends BaseClassVisitor {

  private static final Logger LOG = CoreAgent.getLog(ClassRebasingClassVisitor.class.getSimpleName());

  private class CRMethodVisitor extends MethodVisitor implements Opcodes {
    public CRMethodVisitor(MethodVisitor mv) {
      super(ASM6, mv);
    }

    @Override
    public void visitParameter (String name, int access) {
      super.visitParameter(name, access);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return super.visitAnnotation(translate(desc), visible);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
      super.visitTypeInsn(opcode, translate(type));
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      super.visitFieldInsn(opcode, translate(owner), name, translate(desc));
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      super.visitMethodInsn(opcode, translate(owner), name, translate(desc), itf);
    }

    /**
     * Rebuilds bootstrap arguments so that Type and Handle entries, such as a lambda's method
     * types and implementation handle, point at the target class. Strings and numbers are copied
     * as they are.
     */
    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
      String translatedDesc = translate(desc);
      Handle translatedBsm = translate(bsm);
      Object[] translatedBsmArgs = new Object[bsmArgs.length];
      int i = 0;
      for (Object bsmArg : bsmArgs) {
        if (bsmArg instanceof Type) {
          Type bsmArgCls = (Type) bsmArg;
          translatedBsmArgs[i] = translate(bsmArgCls);
        } else if (bsmArg instanceof Handle) {
          translatedBsmArgs[i] = translate((Handle) bsmArg);
        } else {
          translatedBsmArgs[i] = bsmArg;
        }
        i++;
      }
      super.visitInvokeDynamicInsn(name, translatedDesc, translatedBsm, translatedBsmArgs);
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
      super.visitMultiANewArrayInsn(translate(desc), dims);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
      super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
      // Both the descriptor and the generic signature of the local variable entry are rewritten;
      // the signature may be null and stays null.
      super.visitLocalVariable(name, translate(desc), translate(signature), start, end, index);
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
      // Locals and stack go through the same translation, and each count limits how many entries
      // are read from its array.
      super.visitFrame(type, nLocal, translate(nLocal, local), nStack, translate(nStack, stack));
    }
  }

  private class CRFieldVisitor extends FieldVisitor implements Opcodes {
    public CRFieldVisitor(FieldVisitor fv) {
      super(ASM6, fv);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return super.visitAnnotation(translate(desc), visible);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      LOG.warn(() -> "Unhandled visitTypeAnnotation: " + desc);
      return super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    }

    @Override
    public void visitAttribute (Attribute attr) {
      LOG.warn(() -> "Unhandled visitAttribute: " + attr.type);
      super.visitAttribute(attr);
    }
  }

  private final Pattern sourceClassRegex;
  /**
   * In Matcher.replaceAll a $ in the replacement refers to a group, so each $ in the target name,
   * as in an object class like "Request$", is escaped. Without the escape, replaceAll would throw
   * or insert a group.
   */
  private final String targetClassEscaped;
  private final String sourceClass;

  public ClassRebasingClassVisitor(BaseClassVisitor baseClassVisitor, String sourceClass) {
    super(baseClassVisitor);
    LOG.trace(() -> "Rebasing " + sourceClass + " -> " + targetClass);
    this.sourceClass = sourceClass;
    // LITERAL makes $ and other regex characters in the source name match only themselves.
    sourceClassRegex = Pattern.compile(sourceClass, Pattern.LITERAL);
    targetClassEscaped = targetClass.replace("$", "\\$");
  }

  private String translate(String orig) {
    // A null input, such as an absent generic signature, is returned as null.
    String result = orig == null ? null : this.sourceClassRegex.matcher(orig).replaceAll(this.targetClassEscaped);
    if ((result != null) && !orig.equals(result)) {
      LOG.trace(() -> "Translated " + orig + " -> " + result);
    }
    return result;
  }

  private Handle translate (Handle orig) {
    String owner = translate (orig.getOwner());
    String desc = translate(orig.getDesc());
    return new Handle(orig.getTag(), owner, orig.getName(), desc, orig.isInterface());
  }

  private Type translate(Type orig) {
    // The Type is turned into its descriptor, rewritten and parsed back, so object types and
    // arrays of them are both handled.
    return Type.getType(translate(orig.toString()));
  }

  /**
   * Only String entries are type names; Integer tags and Labels in frames pass through. Empty
   * frames, and chopped frames that carry only a count, keep the original array.
   */
  private Object[] translate(int nLocal, Object[] local) {
    Object[] translatedLocal = local;
    if (nLocal > 0 && local != null) {
      // Only the first nLocal entries are copied into a new array, so the caller's array is never
      // modified.
      translatedLocal = new Object[nLocal];
      for (int i = 0; i < nLocal; ++i) {
        Object varType = local[i];
        if (varType instanceof String) {
          varType = translate((String) varType);
        }
        translatedLocal[i] = varType;
      }
    }
    return translatedLocal;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    String translatedDesc = translate(desc);
    String translatedSig = translate(signature);
    LOG.trace(() -> "Rebasing field " + name + " " + sourceClass + " -> " + targetClass);

    // Field descriptor and signature are translated before the delegate sees them. The wrapper
    // also rewrites field annotations, while type annotations and attributes are only logged and
    // forwarded unchanged.
    FieldVisitor fv = new CRFieldVisitor(super.visitField(access, name, translatedDesc, translatedSig, value));

    return fv;
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    String translatedDesc = translate(desc);
    String translatedSig = translate(signature);
    LOG.trace(() -> "Rebasing method " + name + " " + sourceClass + " -> " + targetClass);

    // The method's descriptor and signature are translated up front, and the wrapper then rewrites
    // each instruction in the body.
    MethodVisitor mv = new CRMethodVisitor(super.visitMethod(access, name, translatedDesc, translatedSig, exceptions));

    return mv;
  }

  @Override
  protected String unfinishedWorkMessage() {
    return "Unable to translate class `" + sourceClass +
            "` to `" + targetClass + "`";
  }

  @Override
  public void visitEnd() {
    // since this doesn't do any it's own work and cannot do any more than the delegate can,
    // then get rid of the delegate finding now
    workIsDone();

    super.visitEnd();
  }
}
