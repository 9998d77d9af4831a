/*
 * Rewrites class bytes with ASM in one of two ways: as a ClassFileTransformer installed on an
 * Instrumentation, or by walking a class directory and rewriting the files in place. The prefix
 * filters registered on the builder are consulted as each class is seen. The matchers they return
 * are cached per base class name inside a ClassTransformer. The first matcher that accepts a class
 * supplies a Transformer, which builds a chain of class visitors ahead of a writer and may ask for
 * extra classes to be added or force-transformed. On failure the original bytes are kept, unless
 * fatal errors were requested.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.FailedInstrumentationException;
import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.ClassInfo;
import cinnamon.agent.core.asm.ClassInfoFactory;
import cinnamon.agent.core.asm.InstrumentationAwareClassWriter;
import cinnamon.agent.core.asm.VerboseClassVisitor;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transforms class files either at load time (via {@link #installOn}) or in place in a class directory
 * (via {@link #runOn}).
 */
public abstract class AgentBuilder {

    /**
     * Pairs a string key with a value: a class-name prefix for filters, or the base class name a
     * matcher is stored under.
     */
    public static final class Mapping<T> {
        public final String name;
        public final T value;

        public Mapping(String name, T value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Called on each transform of a class whose name starts with the filter's prefix; the returned
     * matchers are added to the ClassTransformer's lookup, and an empty list adds nothing.
     */
    public interface TransformerFilter {
        List<Mapping<TransformerMatcher>> filter(Resources resources, String className);
    }

    /**
     * Unmodifiable empty result for filters that have no matchers to contribute.
     */
    public static final List<Mapping<TransformerMatcher>> EMPTY_TRANSFORMER_LIST = Collections.unmodifiableList(Collections.emptyList());

    private static final Logger LOG = CoreAgent.getLog(AgentBuilder.class.getSimpleName());

    /**
     * Result passed along a transformer chain: the visitor the class is fed into, class readers to
     * add as new classes, and names of classes to transform and add before returning.
     */
    public static final class Transformation {
        public final BaseClassVisitor visitor;
        public final List<ClassReader> newClasses;
        public final List<String> forceClasses;

        public Transformation(BaseClassVisitor visitor, List<ClassReader> newClasses, List<String> forceClasses) {
            this.visitor = visitor;
            this.newClasses = newClasses;
            this.forceClasses = forceClasses;
        }

        public Transformation(BaseClassVisitor visitor) {
            this(visitor, Collections.emptyList(), Collections.emptyList());
        }

        public Transformation withVisitor(BaseClassVisitor newVisitor) {
            return new Transformation(newVisitor, newClasses, forceClasses);
        }

        /**
         * Returns a copy with the given classes placed ahead of the ones already held; the visitor
         * is kept, and the lists of both instances are left as they were.
         */
        public Transformation withClasses(List<ClassReader> newClasses, List<String> forceClasses) {
            final List<ClassReader> allClasses = new ArrayList<>();
            allClasses.addAll(newClasses);
            allClasses.addAll(this.newClasses);
            final List<String> allForceClasses = new ArrayList<>();
            allForceClasses.addAll(forceClasses);
            allForceClasses.addAll(this.forceClasses);
            return new Transformation(visitor, allClasses, allForceClasses);
        }

    }

    public static abstract class Transformer {

        /**
         * The loader appends ".class", so pass an internal name such as a/b/C; an IOException is
         * rethrown with that name for context.
         */
        public static ClassReader getClassReader(ClassBytesLoader classBytesLoader, String resourceName) throws IOException {
            try {
                return new ClassReader(classBytesLoader.getClassBytesAsStream(resourceName));
            } catch (IOException e) {
                throw new IOException("Unable to find class " + resourceName, e);
            }
        }

        /**
         * Receives the transformation built so far and returns the one whose visitor is fed the
         * class; CallChangingTransformer, for example, builds on the incoming visitor through
         * withVisitor.
         */
        public abstract Transformation transform(String className, Transformation transformation) throws Exception;

        /**
         * The flag hooks receive the value built so far (ClassTransformer starts at 0) and return
         * the value to use; the defaults change nothing.
         */
        public int mergeReadFlags(int flags) { return flags; }

        public int mergeWriteFlags(int flags) { return flags; }

        /**
         * Lets a transformer substitute the Resources used for writing and force-loading; the
         * default keeps the caller's.
         */
        public Resources resources(Resources left) { return left; }

        /**
         * Combines two transformers so that flags and resources pass through this one and then
         * through other.
         */
        public final Transformer andThen(Transformer other) {
            return new JoinTransformer(this, other);
        }

        private static final class JoinTransformer extends Transformer {

            private final Transformer first;
            private final Transformer then;

            public JoinTransformer(Transformer first, Transformer then) {
                this.first = first;
                this.then = then;
            }

            @Override
            public int mergeReadFlags(int flags) {
                return then.mergeReadFlags(first.mergeReadFlags(flags));
            }

            @Override
            public int mergeWriteFlags(int flags) {
                return then.mergeWriteFlags(first.mergeWriteFlags(flags));
            }

            @Override
            public Transformation transform(String className, Transformation transformation) throws Exception {
                // then runs first on the untouched transformation, and first receives then's
                // result, so any visitor first builds gets then's visitor as its
                // transformation.visitor.
                return first.transform(className, then.transform(className, transformation));
            }

            @Override
            public Resources resources(Resources left) {
                return then.resources(first.resources(left));
            }
        }

    }

    public static abstract class TransformerMatcher {

        private Transformer transformer;

        protected TransformerMatcher(Transformer transformer) {
            this.transformer = transformer;
        }

        public Transformer getTransformer() {
            return transformer;
        }

        // Creates a matcher with the same matching criteria but a different transformer.
        public abstract TransformerMatcher copy(Transformer replacement);

        public abstract boolean matches(String className, ClassReader classReader, Resources resources, ClassInfoFactory classInfoFactory);
    }

    /**
     * Adapts ClassTransformer to the Instrumentation API with non-fatal errors, so a failure
     * leaves the loaded class unchanged; Resources come from the defining loader and protection
     * domain.
     */
    private static final class CFTransformer implements ClassFileTransformer {

        private final ClassTransformer classTransformer;

        public CFTransformer(List<Mapping<TransformerFilter>> filters) {
            classTransformer = new ClassTransformer(filters, false);
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
            return classTransformer.transform(className, classfileBuffer, Resources.in(loader, protectionDomain));
        }

    }

    public static final class ClassTransformer {

        private static final Logger LOG = CoreAgent.getLog(ClassTransformer.class.getSimpleName());

        private final List<Mapping<TransformerFilter>> filters;
        /**
         * Lazily filled cache mapping a base class name (the text before the first '$') to its
         * matchers in registration order.
         */
        private final Map<String, List<TransformerMatcher>> transformers;
        private final boolean fatalErrors;

        public ClassTransformer(List<Mapping<TransformerFilter>> filters, boolean fatalErrors) {
            this.filters = filters;
            this.fatalErrors = fatalErrors;
            this.transformers = new ConcurrentHashMap<>();
        }

        /**
         * Keeps insertion order per name, because transform uses the first matcher that accepts
         * the class. Classes load on several threads, so additions are serialized and a lookup
         * iterates over a snapshot of its list.
         */
        private synchronized void addTransformers(List<Mapping<TransformerMatcher>> items) {
            if (!items.isEmpty()) {
                for (Mapping<TransformerMatcher> item : items) {
                    List<TransformerMatcher> list = transformers.get(item.name);
                    if (list == null) {
                        list = new CopyOnWriteArrayList<>();
                        transformers.put(item.name, list);
                    }
                    LOG.debug(() -> "Installing transformer for " + item.name);
                    list.add(item.value);
                }
            }
        }

        /**
         * Returns the very array it was given when nothing was transformed or a non-fatal error
         * occurred; ClassDirectoryTransformer relies on that identity to skip writing. A null name
         * is returned untouched.
         */
        public byte[] transform(String className, byte[] bytes, Resources resources) {
            byte[] newBytes = bytes;
            if (className == null) {
                return newBytes;
            }
            // Filters run again for each class whose name starts with their prefix, and they
            // register matchers before the lookup below, so those matchers already apply to this
            // class.
            for (Mapping<TransformerFilter> filter : filters) {
                if (className.startsWith(filter.name)) {
                    addTransformers(filter.value.filter(resources, className));
                }
            }

            Transformer transformer = null;

            // inner classes are looked up by their outer class name
            final int dollar = className.indexOf("$");
            // Example: a/b/Outer$Inner is looked up as a/b/Outer; a name starting with '$' has
            // dollar 0 and is kept whole.
            final String baseName = dollar > 0 ? className.substring(0, dollar) : className;

            final List<TransformerMatcher> matchers = transformers.get(baseName);
            final ClassInfoFactory classInfoFactory = ClassInfoFactory.using(resources);
            if (matchers != null) {
                // Each candidate gets a fresh ClassReader; the first matcher that returns true
                // wins, and later ones are not tried.
                Iterator<TransformerMatcher> iterator = matchers.iterator();
                while (iterator.hasNext()) {
                    TransformerMatcher m = iterator.next();
                    if (m.matches(className, new ClassReader(bytes), resources, classInfoFactory)) {
                        transformer = m.getTransformer();
                        break;
                    }
                }
            }

            if (transformer != null) {
                LOG.debug(() -> "Transforming " + className);
                final ClassReader reader = new ClassReader(bytes);
                Resources r = transformer.resources(resources);
                // Write flags start at 0 and are shaped by the transformer; the writer uses the
                // possibly replaced Resources r.
                ClassWriter writer = new InstrumentationAwareClassWriter(transformer.mergeWriteFlags(0), r);
                BaseClassVisitor visitor = BaseClassVisitor.root(writer, className);
                if (LOG.isTraceEnabled()) {
                    visitor = new VerboseClassVisitor(visitor, className);
                }
                try {
                    // The transformer builds its visitor chain before any bytes are read;
                    // reader.accept then drives that chain with the merged read flags.
                    final Transformation outcome = transformer.transform(className, new Transformation(visitor));
                    visitor = outcome.visitor;
                    final int readFlags = transformer.mergeReadFlags(0);
                    LOG.trace(() -> "Read flags 0x" + Integer.toHexString(readFlags) + " for " + className);
                    reader.accept(visitor, readFlags);
                    final String errorMessage = visitor.getErrorMessage();
                    // A visitor can report a problem instead of throwing; the exception raised
                    // here is caught below like any other, so in non-fatal mode the original bytes
                    // are returned.
                    if (errorMessage != null) {
                        throw new FailedInstrumentationException(errorMessage);
                    } else {
                        newBytes = writer.toByteArray();
                        LOG.trace(() -> "Finished transforming " + className);
                        // Forced classes that are not yet loaded are run through this same method
                        // recursively with r and then added to r; a class that cannot be found is
                        // logged and skipped.
                        for (String forceClass : outcome.forceClasses) {
                            if (r.isClassLoaded(forceClass)) {
                                LOG.trace(() -> "Not force loading already transformed class " + forceClass);
                            } else {
                                LOG.trace(() -> "Force loading class " + forceClass);
                                byte[] forceBytes = r.getClassBytes(forceClass);
                                if (forceBytes != null) {
                                    byte[] transformed = transform(forceClass, forceBytes, r);
                                    r.addClass(forceClass, transformed);
                                } else {
                                    LOG.error("Could not find required class " + forceClass);
                                }
                            }
                        }
                        // New classes are copied through a ClassWriter and added once; a name that
                        // was already added is skipped.
                        for (ClassReader newCR : outcome.newClasses) {
                            final String newClass = newCR.getClassName();
                            if (r.isClassAdded(newClass)) {
                                LOG.trace(() -> "Not adding already added class " + newClass);
                            } else {
                                ClassWriter cw = new ClassWriter(newCR, 0);
                                LOG.trace(() -> "Adding class " + newClass);
                                newCR.accept(cw, 0);
                                r.addClass(newClass, cw.toByteArray());
                            }
                        }
                    }
                } catch (Exception e) {
                    // With fatalErrors, which runOn can request, the failure propagates to the
                    // caller; otherwise it is logged, recorded on CoreAgent, and the class stays
                    // untouched.
                    if (fatalErrors) {
                        throw new FailedInstrumentationException("Failed to transform " + className, e);
                    } else {
                        LOG.error("Failed to transform " + className, e);
                        CoreAgent.setLastErrorMessage(e.getMessage());
                        newBytes = bytes;
                    }
                }
            }

            return newBytes;
        }
    }

    /**
     * Collects matchers keyed for ClassTransformer's lookup; getTransformers returns the builder's
     * own list.
     */
    public static abstract class TransformerBuilder {

        private static final Logger LOG = CoreAgent.getLog(TransformerBuilder.class.getSimpleName());

        private final List<Mapping<TransformerMatcher>> transformers;

        private TransformerBuilder(List<Mapping<TransformerMatcher>> transformers) {
            this.transformers = transformers;
        }

        public static class ClassNameTransformerMatcher extends TransformerMatcher {

            private final String className;

            public ClassNameTransformerMatcher(Transformer transformer, String className) {
                super(transformer);
                this.className = className;
            }

            @Override
            public TransformerMatcher copy(Transformer replacement) {
                return new ClassNameTransformerMatcher(replacement, className);
            }

            @Override
            public boolean matches(String className, ClassReader classReader, Resources resources, ClassInfoFactory classInfoFactory) {
                // Exact, case-sensitive comparison against the full name, including any $ suffix.
                return className.compareTo(this.className) == 0;
            }
        }

        public static class IsTypeMatcher extends TransformerMatcher {

            protected final String baseType;

            public IsTypeMatcher(String baseType, Transformer transformer) {
                super(transformer);
                this.baseType = baseType;
            }

            @Override
            public TransformerMatcher copy(Transformer replacement) {
                return new IsTypeMatcher(baseType, replacement);
            }

            @Override
            public boolean matches(String className, ClassReader classReader, Resources resources, ClassInfoFactory classInfoFactory) {
                // Both names are resolved through the factory built from the Resources of the
                // class being transformed.
                ClassInfo type = classInfoFactory.getClassInfo(className);
                ClassInfo test = classInfoFactory.getClassInfo(baseType);
                // matches if the base type is a super type of the class
                return test.isAssignableFrom(type);
            }
        }

        public static class IsTypeWithMethodMatcher extends IsTypeMatcher {

            protected final String method;

            public IsTypeWithMethodMatcher(String baseType, String method, Transformer transformer) {
                super(baseType, transformer);
                this.method = method;
            }

            @Override
            public TransformerMatcher copy(Transformer replacement) {
                return new IsTypeWithMethodMatcher(baseType, method, replacement);
            }

            @Override
            public boolean matches(String className, ClassReader classReader, Resources resources, ClassInfoFactory classInfoFactory) {

                // The method check runs only after the type check passes, and MethodChecker
                // receives the reader of this class's own bytes.
                if (super.matches(className, classReader, resources, classInfoFactory)) {
                    // check to see if it has the method
                    return MethodChecker.containsMethod(classReader, method);
                } else {
                    return false;
                }

            }
        }

        /**
         * Stores the matcher under the base name so that ClassTransformer finds it; for example,
         * a/Foo$Bar is keyed as a/Foo but still matches only a/Foo$Bar exactly.
         */
        public TransformerBuilder transform(String className, Transformer transformer) {
            LOG.debug(() -> "Adding transformer for " + className);
            final int dollar = className.indexOf("$");
            final String baseName = dollar > 0 ? className.substring(0, dollar) : className;
            transformers.add(new Mapping<>(baseName, new ClassNameTransformerMatcher(transformer, className)));
            return this;
        }

        /**
         * The key is used as given; it has to equal the base name ClassTransformer computes, or
         * the matcher is never consulted.
         */
        public TransformerBuilder transform(String key, TransformerMatcher matcher) {
            transformers.add(new Mapping<>(key, matcher));
            return this;
        }

        public List<Mapping<TransformerMatcher>> getTransformers() {
            return transformers;
        }

        public static final class Default extends TransformerBuilder {
            public Default() {
                super(new LinkedList<>());
            }
        }
    }

    /**
     * Shared by reference, not copied, with every ClassTransformer this builder creates.
     */
    private final List<Mapping<TransformerFilter>> filters;
    private final boolean fatalErrors;

    private AgentBuilder(List<Mapping<TransformerFilter>> filters) {
        this(filters, false);
    }

    private AgentBuilder(List<Mapping<TransformerFilter>> filters, boolean fatalErrors) {
        this.filters = filters;
        this.fatalErrors = fatalErrors;
    }

    /**
     * The prefix is matched with startsWith against internal, slash-separated class names.
     */
    public AgentBuilder filterStartsWith(String key, TransformerFilter filter) {
        LOG.debug(() -> "Adding filter for " + key);
        filters.add(new Mapping<>(key, filter));
        return this;
    }

    /**
     * Load-time errors are non-fatal here, whatever the fatalErrors setting.
     */
    public void installOn(Instrumentation inst) {
        inst.addTransformer(new CFTransformer(filters));
    }

    /**
     * Rewrites the class files under path in place, resolving other classes from path first and
     * then from parent; the fatalErrors setting is passed on here.
     */
    public void runOn(Path path, ClassLoader parent) {
        ClassDirectoryTransformer.transform(path, parent, new ClassTransformer(filters, fatalErrors));
    }

    public final static class Default extends AgentBuilder {
        public Default() {
            this(false);
        }

        public Default(boolean fatalErrors) {
            super(new LinkedList<>(), fatalErrors);
        }
    }

}
