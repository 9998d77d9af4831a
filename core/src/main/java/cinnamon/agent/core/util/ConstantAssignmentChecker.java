/*
 * Finds the constant that a named method stores into a named field by scanning the class file with
 * ASM instead of loading the class. visitMethod hands a ConstantTracker to every method with the
 * wanted name, including each overload. The tracker remembers what the last instruction pushed, if
 * that was a constant. When a store to a field with the wanted name follows a constant, the
 * constant is written into the checker's shared value field. getValue opens the resource, runs the
 * reader through the checker and then checks the recorded value against the requested type. If
 * several matching stores occur, the last one visited wins.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.Label;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the constant that a method assigns to a field, such as a library's version string set in
 * its companion's constructor, without loading the class.
 */
public final class ConstantAssignmentChecker extends ClassVisitor implements Opcodes {

    private final String methodName;
    private final String fieldName;
    /**
     * Stays null until a matching store follows a known constant, and each later match overwrites
     * it; getValue reads it only after ClassReader.accept has returned.
     */
    private Object value = null;

    private ConstantAssignmentChecker(final String methodName, final String fieldName) {
        super(ASM6);
        this.methodName = methodName;
        this.fieldName = fieldName;
    }

    /**
     * Follows the last constant pushed; any other instruction forgets it, and an assignment to the
     * field takes the constant it finds.
     */
    private final class ConstantTracker extends MethodVisitor {
        /**
         * Null means the last instruction pushed no known constant, so a field store that follows
         * it records nothing.
         */
        private Object constant = null;

        ConstantTracker() {
            super(ASM6);
        }

        @Override
        public void visitLdcInsn(final Object cst) {
            constant = cst;
        }

        @Override
        public void visitIntInsn(final int opcode, final int operand) {
            // BIPUSH and SIPUSH push their operand as an int, so it is boxed as an Integer (BIPUSH
            // 100 gives 100). NEWARRAY's operand is an element type code, not a pushed value.
            constant = opcode == NEWARRAY ? null : operand;
        }

        @Override
        public void visitInsn(final int opcode) {
            // ICONST_M1 through ICONST_5 are consecutive opcodes, so subtracting ICONST_0 gives -1
            // to 5; the long, float and double forms cast the same difference to their own boxed
            // type. Any other no-operand instruction, such as DUP or ACONST_NULL, clears the
            // constant.
            if (opcode >= ICONST_M1 && opcode <= ICONST_5) constant = opcode - ICONST_0;
            else if (opcode == LCONST_0 || opcode == LCONST_1) constant = (long) (opcode - LCONST_0);
            else if (opcode >= FCONST_0 && opcode <= FCONST_2) constant = (float) (opcode - FCONST_0);
            else if (opcode == DCONST_0 || opcode == DCONST_1) constant = (double) (opcode - DCONST_0);
            else constant = null;
        }

        @Override
        public void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
            // Only the field's name is compared; owner and descriptor are not checked, and reads
            // (GETFIELD, GETSTATIC) never record.
            if ((opcode == PUTFIELD || opcode == PUTSTATIC) && fieldName.equals(name) && constant != null) {
                value = constant;
            }
            // Cleared after every field instruction, so a later store that pushes no new constant
            // does not reuse an old one.
            constant = null;
        }

        @Override
        public void visitVarInsn(final int opcode, final int var) {
            constant = null;
        }

        @Override
        public void visitTypeInsn(final int opcode, final String type) {
            constant = null;
        }

        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean isInterface) {
            constant = null;
        }

        @Override
        public void visitJumpInsn(final int opcode, final Label label) {
            constant = null;
        }
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
        // Returning null makes ASM skip the method's code. Every method with this name, whatever
        // its descriptor, gets its own tracker, and all of them write the same value.
        return methodName.equals(name) ? new ConstantTracker() : null;
    }

    /**
     * @param resourceName the class file, e.g. "akka/Version$.class"
     * @throws IOException when the class is missing or assigns no constant of the type to the field
     */
    public static <T> T getValue(final Class<T> type, final Resources resources, final String resourceName,
                                 final String methodName, final String fieldName) throws IOException {
        // The try-with-resources closes the stream on every path, including the two IOExceptions
        // thrown inside it.
        try (InputStream stream = resources.getResourceAsStream(resourceName)) {
            if (stream == null) throw new IOException("Could not find " + resourceName);
            final ConstantAssignmentChecker checker = new ConstantAssignmentChecker(methodName, fieldName);
            // Debug information and stack map frames are skipped because only the instructions
            // matter here.
            new ClassReader(stream).accept(checker, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // isInstance is false for null, so "nothing assigned" and "assigned a constant of
            // another type" both end in this IOException; for example, a String "1.2.3" asked for
            // as Integer.class fails here.
            if (!type.isInstance(checker.value)) {
                throw new IOException("No " + type.getSimpleName() + " constant assigned to " + fieldName + " in " + resourceName + "." + methodName);
            }
            return type.cast(checker.value);
        }
    }
}
