package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.Members;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.FieldInsnNode;
import cinnamon.shaded.asm.tree.IincInsnNode;
import cinnamon.shaded.asm.tree.InsnList;
import cinnamon.shaded.asm.tree.JumpInsnNode;
import cinnamon.shaded.asm.tree.LabelNode;
import cinnamon.shaded.asm.tree.MethodInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.TryCatchBlockNode;
import cinnamon.shaded.asm.tree.VarInsnNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Inlines the body of a void helper method into one method of the transformed class at each of
 * the insertion point's matches, or replaces that method's body with the helper's. The helper's
 * parameters are a prefix of the target's and keep their slots; its other locals move past the
 * target's. Without a source class the helper is the same-name copy of the transformed class, and
 * without a source method it is the target method itself.
 */
public class CodeInsertingTransformer extends AgentBuilder.Transformer {

    /**
     * Where code goes in the target method. Every point must match at least once.
     */
    public abstract static class InsertionPoint {

        /**
         * Applies both points to the same method.
         */
        public InsertionPoint andThen(final InsertionPoint other) {
            final InsertionPoint first = this;
            return new InsertionPoint() {
                @Override
                boolean needsBody() {
                    return first.needsBody() || other.needsBody();
                }

                @Override
                boolean insert(final MethodNode target, final AbstractInsnNode[] original, final Body body) {
                    return first.insert(target, original, body) & other.insert(target, original, body);
                }

                @Override
                public String toString() {
                    return first + " and " + other;
                }
            };
        }

        boolean needsBody() {
            return true;
        }

        /**
         * Inserts at every match among the original instructions and tells whether there was one.
         */
        abstract boolean insert(MethodNode target, AbstractInsnNode[] original, Body body);
    }

    /**
     * A point that inserts the helper body before or after each matching instruction.
     */
    private abstract static class MatchingInsertionPoint extends InsertionPoint {
        private final boolean after;

        MatchingInsertionPoint(final boolean after) {
            this.after = after;
        }

        abstract boolean matches(AbstractInsnNode insn);

        /**
         * At calls the operand stack is not empty, so the inserted code must not catch: a handler
         * would join the code after it with an empty stack.
         */
        boolean stackMayHoldValues() {
            return true;
        }

        InsnList code(final MethodNode target, final Body body) {
            if (stackMayHoldValues() && !body.method.tryCatchBlocks.isEmpty()) {
                throw new IllegalStateException("Cannot inline " + body.method.name + body.method.desc + " with exception handlers at " + this);
            }
            return body.inline(target);
        }

        @Override
        boolean insert(final MethodNode target, final AbstractInsnNode[] original, final Body body) {
            boolean matched = false;
            for (AbstractInsnNode insn : original) {
                if (matches(insn)) {
                    final InsnList code = code(target, body);
                    if (after) target.instructions.insert(insn, code);
                    else target.instructions.insertBefore(insn, code);
                    matched = true;
                }
            }
            return matched;
        }
    }

    private static boolean isCall(final AbstractInsnNode insn, final String owner, final String call) {
        if (!(insn instanceof MethodInsnNode)) return false;
        final MethodInsnNode method = (MethodInsnNode) insn;
        return (owner == null || owner.equals(method.owner)) && call.equals(method.name + method.desc);
    }

    /**
     * Before every xRETURN; a throw is not a return.
     */
    public static class BeforeReturnInsertionPoint extends MatchingInsertionPoint {
        public BeforeReturnInsertionPoint() {
            super(false);
        }

        @Override
        boolean matches(final AbstractInsnNode insn) {
            return insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN;
        }

        @Override
        boolean stackMayHoldValues() {
            return false;
        }

        @Override
        public String toString() {
            return "before return";
        }
    }

    /**
     * After each assignment to the named field.
     */
    public static class AfterAssignmentInsertionPoint extends MatchingInsertionPoint {
        private final String fieldName;

        public AfterAssignmentInsertionPoint(final String fieldName) {
            super(true);
            this.fieldName = fieldName;
        }

        @Override
        boolean matches(final AbstractInsnNode insn) {
            return (insn.getOpcode() == Opcodes.PUTFIELD || insn.getOpcode() == Opcodes.PUTSTATIC) && fieldName.equals(((FieldInsnNode) insn).name);
        }

        @Override
        boolean stackMayHoldValues() {
            return false;
        }

        @Override
        public String toString() {
            return "after assignment to " + fieldName;
        }
    }

    /**
     * After each call to the method, given as name and descriptor, on the owner or on any owner
     * when it is null.
     */
    public static class AfterCallInsertionPoint extends CallInsertionPoint {
        public AfterCallInsertionPoint(final String call) {
            this(null, call);
        }

        public AfterCallInsertionPoint(final String owner, final String call) {
            this(owner, call, null);
        }

        AfterCallInsertionPoint(final String owner, final String call, final Consumer<MethodVisitor> code) {
            super(true, owner, call, code);
        }
    }

    /**
     * Before each call to the method, once its receiver and arguments are on the stack.
     */
    public static class BeforeCallInsertionPoint extends CallInsertionPoint {
        public BeforeCallInsertionPoint(final String owner, final String call) {
            this(owner, call, null);
        }

        BeforeCallInsertionPoint(final String owner, final String call, final Consumer<MethodVisitor> code) {
            super(false, owner, call, code);
        }
    }

    /**
     * At each call to the method of the owner, or of any owner when it is null. Given code, it
     * emits that code itself there instead of the helper's body.
     */
    private abstract static class CallInsertionPoint extends MatchingInsertionPoint {
        private final boolean after;
        private final String owner;
        private final String call;
        private final Consumer<MethodVisitor> code;

        CallInsertionPoint(final boolean after, final String owner, final String call, final Consumer<MethodVisitor> code) {
            super(after);
            this.after = after;
            this.owner = owner;
            this.call = call;
            this.code = code;
        }

        @Override
        boolean matches(final AbstractInsnNode insn) {
            return isCall(insn, owner, call);
        }

        @Override
        boolean needsBody() {
            return code == null;
        }

        @Override
        InsnList code(final MethodNode target, final Body body) {
            if (code == null) return super.code(target, body);
            final MethodNode node = new MethodNode();
            code.accept(node);
            return node.instructions;
        }

        @Override
        public String toString() {
            return (after ? "after" : "before") + " call to " + (owner != null ? owner + "." : "") + call;
        }
    }

    /**
     * Replaces the code of the target method with the helper's, keeping the target's name,
     * descriptor, access and annotations.
     */
    public static class MethodReplacingInsertionPoint extends InsertionPoint {
        @Override
        boolean insert(final MethodNode target, final AbstractInsnNode[] original, final Body body) {
            final MethodNode replacement = body.method;
            target.instructions = replacement.instructions;
            target.tryCatchBlocks = replacement.tryCatchBlocks;
            target.localVariables = replacement.localVariables;
            target.maxLocals = replacement.maxLocals;
            target.maxStack = replacement.maxStack;
            return true;
        }

        @Override
        public String toString() {
            return "replacing the body";
        }
    }

    /**
     * Emits the given code itself, with no helper method, after each call; its loads refer to the
     * target's own locals.
     */
    public static class AfterCallAddingInsertionPoint extends AfterCallInsertionPoint {
        public AfterCallAddingInsertionPoint(final String owner, final String call, final Consumer<MethodVisitor> code) {
            super(owner, call, code);
        }
    }

    /**
     * Emits the given code itself before each call, once the call's receiver and arguments are on
     * the stack.
     */
    public static class BeforeCallAddingInsertionPoint extends BeforeCallInsertionPoint {
        public BeforeCallAddingInsertionPoint(final String owner, final String call, final Consumer<MethodVisitor> code) {
            super(owner, call, code);
        }
    }

    /**
     * The helper method, already rebased onto the target class.
     */
    static final class Body {
        final MethodNode method;

        Body(final MethodNode method) {
            this.method = method;
        }

        /**
         * A fresh copy of the body for one insertion: returns jump to its end, and locals past the
         * parameters move past the target's locals.
         */
        InsnList inline(final MethodNode target) {
            int argSize = Type.getArgumentsAndReturnSizes(method.desc) >> 2;
            if ((method.access & Opcodes.ACC_STATIC) != 0) argSize--;
            final int offset = target.maxLocals - argSize;
            final Map<LabelNode, LabelNode> labels = new HashMap<>();
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LabelNode) labels.put((LabelNode) insn, new LabelNode());
            }
            final LabelNode end = new LabelNode();
            final InsnList copy = new InsnList();
            for (AbstractInsnNode insn : method.instructions) {
                if (insn.getType() == AbstractInsnNode.FRAME || insn.getType() == AbstractInsnNode.LINE) continue;
                if (insn.getOpcode() == Opcodes.RETURN) {
                    copy.add(new JumpInsnNode(Opcodes.GOTO, end));
                    continue;
                }
                final AbstractInsnNode clone = insn.clone(labels);
                if (clone instanceof VarInsnNode && ((VarInsnNode) clone).var >= argSize) ((VarInsnNode) clone).var += offset;
                if (clone instanceof IincInsnNode && ((IincInsnNode) clone).var >= argSize) ((IincInsnNode) clone).var += offset;
                copy.add(clone);
            }
            copy.add(end);
            for (TryCatchBlockNode block : method.tryCatchBlocks) {
                target.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(block.start), labels.get(block.end), labels.get(block.handler), block.type));
            }
            target.maxLocals = Math.max(target.maxLocals, method.maxLocals + offset);
            return copy;
        }
    }

    private final ClassBytesLoader classBytesLoader;
    private final String targetMethod;
    private final InsertionPoint insertionPoint;
    private final String sourceClass;
    private final String sourceMethod;

    /**
     * The same-name copy's version of the target method is the helper.
     */
    public CodeInsertingTransformer(final ClassBytesLoader classBytesLoader, final String targetMethod, final InsertionPoint insertionPoint) {
        this(classBytesLoader, targetMethod, insertionPoint, null, null);
    }

    public CodeInsertingTransformer(final ClassBytesLoader classBytesLoader, final String targetMethod, final InsertionPoint insertionPoint,
                                    final String sourceClass, final String sourceMethod) {
        this.classBytesLoader = classBytesLoader;
        this.targetMethod = targetMethod;
        this.insertionPoint = insertionPoint;
        this.sourceClass = sourceClass;
        this.sourceMethod = sourceMethod;
    }

    /**
     * Inlined branches need new stack map frames.
     */
    @Override
    public int mergeWriteFlags(final int flags) {
        return flags | ClassWriter.COMPUTE_FRAMES;
    }

    private Body readBody(final String className) throws IOException {
        final String source = sourceClass != null ? sourceClass : className;
        final String method = sourceMethod != null ? sourceMethod : targetMethod;
        final MethodNode node = Members.method(Members.read(getClassReader(classBytesLoader, source)), method, className);
        if (node == null) throw new IOException("Unable to find method " + method + " in class " + source);
        if (!(insertionPoint instanceof MethodReplacingInsertionPoint) && Type.getReturnType(node.desc).getSort() != Type.VOID) {
            throw new IOException("Only void methods can be inlined: " + method + " in class " + source);
        }
        return new Body(Members.rebase(node, source, className));
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        final Body body = insertionPoint.needsBody() ? readBody(className) : null;
        return transformation.withVisitor(new BaseClassVisitor(transformation.visitor) {
            private final List<String> failures = new ArrayList<>();

            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
                final MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (next == null || !targetMethod.equals(name + descriptor)) return next;
                return new MethodNode(ASM6, access, name, descriptor, signature, exceptions) {
                    @Override
                    public void visitEnd() {
                        try {
                            if (insertionPoint.insert(this, instructions.toArray(), body)) workIsDone();
                        } catch (IllegalStateException e) {
                            failures.add(e.getMessage());
                        }
                        accept(next);
                    }
                };
            }

            @Override
            protected String unfinishedWorkMessage() {
                return "Unable to insert code " + insertionPoint + " in `" + targetMethod + "` in class `" + getWorkingClass() + "`" +
                        (failures.isEmpty() ? "" : ": " + failures);
            }
        });
    }
}
