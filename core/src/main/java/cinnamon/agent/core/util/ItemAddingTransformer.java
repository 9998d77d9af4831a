/*
 * Copies selected fields and methods from a source class into the class being transformed, once
 * the transformed class's own members have been visited. transform reads the source class into a
 * tree once per call, then adds a visitor to the chain. The visitor's visitEnd looks up each
 * requested name, rebases the found node from the source class to the target class, applies any
 * requested access and emits it to the next visitor. Names it cannot find are collected, and the
 * work is marked done only when none are missing. Otherwise the collected names go into the
 * unfinished-work message.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.Members;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldNode;
import cinnamon.shaded.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies fields and methods from a helper class into the transformed class, at the end of the
 * class. Without a source class the helper is the same-name copy of the transformed class.
 */
public class ItemAddingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;
    /**
     * Each entry gives a member name and an access. The access replaces the copied member's access
     * unless it is NameAndAccess.UNSPECIFIED, in which case the source's access is kept.
     */
    private final List<NameAndAccess> fields;
    private final List<NameAndAccess> methods;
    private final String sourceClass;

    public ItemAddingTransformer(final ClassBytesLoader classBytesLoader, final List<NameAndAccess> fields, final List<NameAndAccess> methods) {
        this(classBytesLoader, fields, methods, null);
    }

    public ItemAddingTransformer(final ClassBytesLoader classBytesLoader, final List<NameAndAccess> fields, final List<NameAndAccess> methods, final String sourceClass) {
        this.classBytesLoader = classBytesLoader;
        this.fields = fields;
        this.methods = methods;
        this.sourceClass = sourceClass;
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        // With no source class given, the members come from the class of the same name found
        // through classBytesLoader, which is the same-name copy of the transformed class.
        final String source = sourceClass != null ? sourceClass : className;
        // The source tree is read once for this transform call and shared by the lookups in
        // visitEnd.
        final ClassNode sourceNode = Members.read(getClassReader(classBytesLoader, source));
        return transformation.withVisitor(new BaseClassVisitor(transformation.visitor) {
            // Each transformation gets its own list, so names missing from one class do not carry
            // over to another.
            private final List<String> missing = new ArrayList<>();

            @Override
            public void visitEnd() {
                // Members are emitted in visitEnd so that they follow all of the target class's
                // own members, and before super.visitEnd closes the class.
                for (NameAndAccess field : fields) {
                    final FieldNode node = Members.field(sourceNode, field.getName());
                    if (node == null) missing.add(field.getName());
                    else {
                        final FieldNode copy = Members.rebase(node, source, targetClass);
                        if (field.getAccess() != NameAndAccess.UNSPECIFIED) copy.access = field.getAccess();
                        copy.accept(cv);
                    }
                }
                for (NameAndAccess method : methods) {
                    // Unlike the field lookup, the method lookup also passes the transformed class
                    // name.
                    final MethodNode node = Members.method(sourceNode, method.getName(), className);
                    if (node == null) missing.add(method.getName());
                    else {
                        final MethodNode copy = Members.rebase(node, source, targetClass);
                        if (method.getAccess() != NameAndAccess.UNSPECIFIED) copy.access = method.getAccess();
                        copy.accept(cv);
                    }
                }
                // If any name is missing, workIsDone is not called. As
                // leavesTheBytesUnchangedWhenATargetIsMissing shows, the class bytes are then left
                // unchanged, or, with fatal errors on, the failure names the missing member.
                if (missing.isEmpty()) workIsDone();
                // Called only after the copies so the added members land inside the class before
                // it is closed.
                super.visitEnd();
            }

            @Override
            protected String unfinishedWorkMessage() {
                // The missing names print as a list, for example "Unable to add [counter()I] from
                // class ...".
                return "Unable to add " + missing + " from class `" + source + "` to class `" + getWorkingClass() + "`";
            }
        });
    }
}
