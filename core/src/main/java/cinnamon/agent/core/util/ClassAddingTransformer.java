package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adds helper classes next to the transformed class, unmodified and once each. Required classes
 * are transformed and defined first, so the added ones can refer to them.
 */
public class ClassAddingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;
    private final List<String> classNames;
    private final List<String> requiredClasses;

    public ClassAddingTransformer(final ClassBytesLoader classBytesLoader, final String... classNames) {
        this(classBytesLoader, Arrays.asList(classNames), Collections.emptyList());
    }

    public ClassAddingTransformer(final ClassBytesLoader classBytesLoader, final List<String> classNames, final List<String> requiredClasses) {
        this.classBytesLoader = classBytesLoader;
        this.classNames = classNames;
        this.requiredClasses = requiredClasses;
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        final List<ClassReader> readers = new ArrayList<>(classNames.size());
        for (String name : classNames) {
            readers.add(getClassReader(classBytesLoader, name));
        }
        return transformation.withClasses(readers, requiredClasses);
    }
}
