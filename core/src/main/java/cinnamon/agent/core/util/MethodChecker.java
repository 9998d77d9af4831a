/*
 * A class visitor that records whether a class declares a method matching a given
 * name-plus-descriptor string. containsMethod runs it over a ClassReader and returns the flag.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

public final class MethodChecker extends ClassVisitor implements Opcodes {

    private final String method;
    private boolean found = false;

    private MethodChecker(final String method) {
        super(ASM6);
        this.method = method;
    }

    @Override
    public MethodVisitor visitMethod(final int access,
                                     final String name,
                                     final String desc,
                                     final String signature,
                                     final String[] exceptions) {
        // Once a match is found, later methods are no longer compared.
        if (!found) {
            // For example, name "run" and desc "()V" give "run()V"; the generic signature is not
            // part of the match.
            final String checkMethod = name + desc;
            if (method.equals(checkMethod)) {
                found = true;
            }
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    public static boolean containsMethod(final ClassReader cr, final String method) {
        final MethodChecker checker = new MethodChecker(method);
        // Only method headers are needed, so code, debug information and frames are skipped to
        // keep the scan cheap.
        cr.accept(checker, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
        return checker.found;
    }

}
