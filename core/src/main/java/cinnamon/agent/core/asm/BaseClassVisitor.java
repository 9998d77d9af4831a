/*
 * Base for chained ASM class visitors: each one records whether it did its work, and all of them
 * report through one error container shared by the whole chain. A chain starts with root, which
 * wraps the final ClassVisitor and counts as done. Each later visitor is built from the previous
 * one and inherits its target class and container. At visitEnd, a visitor that never called
 * workIsDone stores its unfinishedWorkMessage, unless a message is already set.
 */
package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.Opcodes;

public abstract class BaseClassVisitor extends ClassVisitor implements Opcodes {

  /**
   * Keeps only the first non-null message. Each visitor records its message before delegating
   * visitEnd inward, so when several visitors fail, the outermost visitor's message is kept.
   */
  private static final class ErrorMessageContainer {
    private String errorMessage = null;
    public String getErrorMessage () {
      return errorMessage;
    }
    public void setErrorMessageIfUnset(String msg) {
      if (errorMessage == null) {
        errorMessage = msg;
      }
    }
  }

  public static BaseClassVisitor root (ClassVisitor cw, String targetClass) {
    return new RooClassVisitor (cw, targetClass);
  }

  private static class RooClassVisitor extends BaseClassVisitor {
    private RooClassVisitor (ClassVisitor cw, String targetClass) {
      super(cw, targetClass, new ErrorMessageContainer());
      workIsDone();
    }

    @Override
    protected String unfinishedWorkMessage() {
      return null;
    }
  }

  public final String targetClass;

  private final ErrorMessageContainer errorMessageContainer;

  private BaseClassVisitor(ClassVisitor cv, String targetClass, ErrorMessageContainer errorMessageContainer) {
    super(ASM6, cv);
    this.targetClass = targetClass;
    this.errorMessageContainer = errorMessageContainer;
  }

  public BaseClassVisitor(BaseClassVisitor baseClassVisitor) {
    this(baseClassVisitor, true);
  }

  /**
   * With false, the new visitor does not forward events to the given one, but it still shares that
   * visitor's target class and error container.
   */
  public BaseClassVisitor(BaseClassVisitor baseClassVisitor, boolean shouldDelegateBaseClassVisitor) {
    this(shouldDelegateBaseClassVisitor ? baseClassVisitor : null, baseClassVisitor.targetClass, baseClassVisitor.errorMessageContainer);
  }

  private boolean workHasBeenDone = false;
  public void workIsDone() {
    workHasBeenDone = true;
  }

  private String workingClass = "<unknown>";
  public String getWorkingClass() {
    return workingClass;
  }

  protected abstract String unfinishedWorkMessage();

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Name plus generic signature when present, used in error messages; the value stays
    // "<unknown>" if visit is never called.
    workingClass = name + (signature != null ? signature : "");
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitEnd() {
    if (!workHasBeenDone) {
      errorMessageContainer.setErrorMessageIfUnset(unfinishedWorkMessage());
    }
    super.visitEnd();
  }

  public String getErrorMessage() {
    return errorMessageContainer.getErrorMessage();
  }
}
