/*
 * Installs a CallChangingClassVisitor that receives a method name, the call to look for and the
 * call to use instead, each given as opcode, owner class and method. Constructors that omit an
 * opcode pass 0. Those that omit a class pass null, which transform resolves once the class being
 * transformed is known.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.CallChangingClassVisitor;

public class CallChangingTransformer extends AgentBuilder.Transformer {

    private final String methodToChange;
    private final int originalOpcode;
    private final String originalClass;
    private final String originalMethod;
    private final int replacementOpcode;
    private final String replacementClass;
    private final String replacementMethod;

    public CallChangingTransformer(String methodToChange, int originalOpcode, String originalClass, String originalMethod, int replacementOpcode, String replacementClass, String replacementMethod) {
        this.methodToChange = methodToChange;
        this.originalOpcode = originalOpcode;
        this.originalClass = originalClass;
        this.originalMethod = originalMethod;
        this.replacementOpcode = replacementOpcode;
        this.replacementClass = replacementClass;
        this.replacementMethod = replacementMethod;
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod, int replacementOpcode, String replacementClass, String replacementMethod) {
        this(methodToChange, 0, originalClass, originalMethod, replacementOpcode, replacementClass, replacementMethod);
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod, String replacementClass, String replacementMethod) {
        this(methodToChange, 0, originalClass, originalMethod, 0, replacementClass, replacementMethod);
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod, String replacementMethod) {
        this(methodToChange, originalClass, originalMethod, null, replacementMethod);
    }

    public CallChangingTransformer(String methodToChange, String originalMethod, String replacementMethod) {
        this(methodToChange, null, originalMethod, null, replacementMethod);
    }

    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
        // Null classes are resolved here: the original defaults to the class being transformed,
        // and the replacement defaults to the resolved original. Example: new
        // CallChangingTransformer("run", "a", "b") applied to class x/Y passes x/Y as both the old
        // and the new class.
        final String oldClassName;
        final String newClassName;
        if (originalClass != null) {
            oldClassName = originalClass;
        } else {
            oldClassName = className;
        }
        if (replacementClass != null) {
            newClassName = replacementClass;
        } else {
            newClassName = oldClassName;
        }
        // withVisitor keeps the pending new and forced classes and replaces only the visitor, with
        // one built on the incoming visitor.
        return transformation.withVisitor(new CallChangingClassVisitor(transformation.visitor, methodToChange, originalOpcode, oldClassName,
                originalMethod, replacementOpcode, newClassName, replacementMethod));
    }

}
