/*
 * Holds a map from method names to wrapper method names and applies it to classes through
 * MethodWrappingClassVisitor. Each wrap call returns a new instance with a copied map, so
 * instances can be shared and extended without affecting each other. transform chains the visitor
 * after the transformation's current one and gives it a reader for the class that holds the
 * wrappers, which is either sourceClass or the transformed class itself.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.MethodWrappingClassVisitor;
import cinnamon.shaded.asm.ClassWriter;

import java.util.HashMap;
import java.util.Map;

public class MethodWrappingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;
    private final String sourceClass;
    private final Map<String, String> methods;

    public MethodWrappingTransformer(final ClassBytesLoader classBytesLoader, final String sourceClass) {
        this(classBytesLoader, sourceClass, new HashMap<>());
    }

    private MethodWrappingTransformer(final ClassBytesLoader classBytesLoader, final String sourceClass, final Map<String, String> methods) {
        this.classBytesLoader = classBytesLoader;
        this.sourceClass = sourceClass;
        this.methods = methods;
    }

    public MethodWrappingTransformer wrap(final String methodName) {
        return wrap(methodName, around(methodName));
    }

    public MethodWrappingTransformer wrap(final String methodName,
                                           final String wrapName) {
        // Copying keeps earlier instances unchanged. Wrapping the same name again replaces its
        // wrapper in the copy only.
        final Map<String, String> methodsCopy = new HashMap<>(methods.size() + 1);
        methodsCopy.putAll(methods);
        methodsCopy.put(methodName, wrapName);
        return new MethodWrappingTransformer(classBytesLoader, sourceClass, methodsCopy);
    }

    @Override
    public int mergeWriteFlags(final int writeFlags) {
        // Asks the ClassWriter to recompute max stack and locals for the methods the visitor
        // changes.
        return super.mergeWriteFlags(writeFlags | ClassWriter.COMPUTE_MAXS);
    }

    @Override
    public AgentBuilder.Transformation transform(final String className, final AgentBuilder.Transformation transformation) throws Exception {
        // A null sourceClass means the wrappers are read from the class being transformed.
        final String readerClassName = sourceClass != null ? sourceClass : className;
        return transformation.withVisitor(
                new MethodWrappingClassVisitor(
                        transformation.visitor,
                        methods,
                        getClassReader(classBytesLoader, readerClassName),
                        readerClassName));
    }

    /**
     * For example, "save" becomes "aroundSave". An empty name makes substring(0, 1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String around(final String methodName) {
        final String firstUpper = methodName.substring(0, 1).toUpperCase();
        return "around" + firstUpper + methodName.substring(1);
    }
}
