/*
 * Rewrites a class's access flags, or the access flags and names of listed fields and methods, as
 * the class streams through the visitor chain. Each transform call copies the field and method
 * lists into maps. Fields are keyed by name and methods by name plus descriptor. The per-class
 * visitor removes an entry when it meets the matching member, so whatever remains at visitEnd was
 * not found. The work counts as done only when the named class, if any, and every listed member
 * were seen; otherwise unfinishedWorkMessage lists the leftovers.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.MethodVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes the access flags of the transformed class, or the access flags and names of some of its
 * fields and methods.
 */
public class AccessChangingTransformer extends AgentBuilder.Transformer {

    private final NameAndAccess classAccess;
    private final List<NameAndAccess> fields;
    private final List<NameAndAccess> methods;

    /**
     * The class form: the name is the class's internal name.
     */
    public AccessChangingTransformer(final ClassBytesLoader classBytesLoader, final NameAndAccess classAccess) {
        this.classAccess = classAccess;
        this.fields = Collections.emptyList();
        this.methods = Collections.emptyList();
    }

    /**
     * The member form: fields by name, methods by name and descriptor.
     */
    public AccessChangingTransformer(final ClassBytesLoader classBytesLoader, final List<NameAndAccess> fields, final List<NameAndAccess> methods) {
        // With no class to match in the member form, classChanged starts true so only the members
        // decide completion.
        this.classAccess = null;
        this.fields = fields;
        this.methods = methods;
    }

    private static Map<String, NameAndAccess> byName(final List<NameAndAccess> items) {
        final Map<String, NameAndAccess> map = new HashMap<>();
        // A duplicate name keeps the last entry given.
        for (NameAndAccess item : items) map.put(item.getName(), item);
        return map;
    }

    /**
     * UNSPECIFIED (-1) keeps the visited flags; any other value, 0 included, replaces them
     * outright.
     */
    private static int access(final NameAndAccess change, final int access) {
        return change.getAccess() == NameAndAccess.UNSPECIFIED ? access : change.getAccess();
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        // Fresh maps for each transformed class, because the visitor below empties them as it
        // goes.
        final Map<String, NameAndAccess> pendingFields = byName(fields);
        final Map<String, NameAndAccess> pendingMethods = byName(methods);
        return transformation.withVisitor(new BaseClassVisitor(transformation.visitor) {
            private boolean classChanged = classAccess == null;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                if (classAccess != null && classAccess.getName().equals(name)) {
                    access = access(classAccess, access);
                    classChanged = true;
                }
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                // The InnerClasses entry carries its own copy of a nested class's flags, so it
                // gets the same change as the class header.
                if (classAccess != null && classAccess.getName().equals(name)) access = access(classAccess, access);
                super.visitInnerClass(name, outerName, innerName, access);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                // Removing the entry means only the first visited field of that name is changed,
                // and a found field no longer counts as pending.
                final NameAndAccess change = pendingFields.remove(name);
                if (change != null) return super.visitField(access(change, access), change.getNewName(), descriptor, signature, value);
                return super.visitField(access, name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                final NameAndAccess change = pendingMethods.remove(name + descriptor);
                if (change != null) {
                    // New method names carry the descriptor, as convert builds them: "apply(I)I"
                    // renamed to "run(I)I" yields "run", and the visited descriptor is passed on
                    // unchanged.
                    final String newName = change.getNewName().substring(0, change.getNewName().indexOf('('));
                    return super.visitMethod(access(change, access), newName, descriptor, signature, exceptions);
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                // Work is marked done before the end event goes on, and only if nothing is still
                // pending.
                if (classChanged && pendingFields.isEmpty() && pendingMethods.isEmpty()) workIsDone();
                super.visitEnd();
            }

            @Override
            protected String unfinishedWorkMessage() {
                // The class entry appears in the message only when its class was never matched.
                return "Unable to change access of " + (classChanged ? "" : classAccess + " ") + pendingFields.keySet() + " " +
                        pendingMethods.keySet() + " in class `" + getWorkingClass() + "`";
            }
        });
    }
}
