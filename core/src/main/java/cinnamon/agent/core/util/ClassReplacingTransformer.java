package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.shaded.asm.ClassReader;

/**
 * Replaces the whole class with the helper class of the same name. It drops every original event,
 * so it must be the outermost transformer of its chain.
 */
public class ClassReplacingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;
    private final String replacementClass;

    public ClassReplacingTransformer(final ClassBytesLoader classBytesLoader, final String replacementClass) {
        this.classBytesLoader = classBytesLoader;
        this.replacementClass = replacementClass;
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        final BaseClassVisitor next = transformation.visitor;
        // Read before any event arrives, so a missing replacement fails the transformation.
        final ClassReader replacement = getClassReader(classBytesLoader, replacementClass);
        return transformation.withVisitor(new BaseClassVisitor(next, false) {
            @Override
            public void visitEnd() {
                workIsDone();
                replacement.accept(next, 0);
            }

            @Override
            protected String unfinishedWorkMessage() {
                return "Unable to replace class `" + getWorkingClass() + "` with `" + replacementClass + "`";
            }
        });
    }
}
