/*
 * Fans every future hook out to several instrumentations at once, calling them in a fixed array
 * order. create builds one instrumentation per configured name, each with a
 * MultiScalaFutureMetadata that gives it its own cell in an Object[] stored on the future, and
 * keeps only the enabled ones. Hooks that return a context return an Object[] holding each
 * member's context at that member's position; when such an array comes back into a later hook,
 * cell i goes to member i. EMPTY_CONTEXT given in place of such an array is turned into one
 * EMPTY_CONTEXT per member.
 */
package cinnamon.instrument.scala.future;

import cinnamon.shaded.typesafe.config.Config;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public final class ScalaFutureEnsemble extends ScalaFutureInstrumentation {
    /**
     * Throws DisabledException when no configured instrumentation is enabled, returns the lone
     * member itself when exactly one is, and builds an ensemble otherwise.
     */
    public static ScalaFutureInstrumentation create(Config config, ClassLoader classLoader)
        throws ScalaFutureInstrumentation.DisabledException
    {
        List<String> list = configuredInstrumentations(config);
        List<ScalaFutureInstrumentation> instrumentations = new LinkedList<>();
        int size = list.size();

        // idx only advances past enabled instrumentations, so kept members get consecutive
        // metadata slots: with names A, B, C and B disabled, A gets index 0, B is built with index
        // 1 and dropped, and C reuses index 1.
        int idx = 0;
        for (String name: list) {
            ScalaFutureInstrumentation instrumentation = createFor(
                name, config, new MultiScalaFutureMetadata(idx, size), classLoader
            );
            if (instrumentation.enabled()) {
                instrumentations.add(instrumentation);
                ++idx;
            }
            else {
                // A dropped instrumentation also shrinks the size handed to the metadata of the
                // names that follow it.
                --size;
            }
        }

        if (instrumentations.isEmpty())
            throw new DisabledException("");
        // A single member is returned unwrapped, so its hooks run without any per-member context
        // arrays.
        if (instrumentations.size() == 1)
            return instrumentations.get(0);
        return new ScalaFutureEnsemble(instrumentations);
    }

    /**
     * Gives one member its own cell in an Object[] kept in the future's single metadata slot;
     * index is that cell, and size is the array length used when this member is the first to
     * attach.
     */
    public static final class MultiScalaFutureMetadata extends ScalaFutureMetadata {
        public final int index;
        public final int size;

        public MultiScalaFutureMetadata(int index, int size) {
            this.index = index;
            this.size = size;
        }
        @Override
        public void attachTo(Future<?> future, Object metadata) {
            Object previous = super.extractFrom(future);
            if (previous instanceof Object[]) {
                Object[] array = (Object[])previous;
                array[index] = metadata;
            }
            else {
                // With no array on the future yet (or a non-array value), a new array of this
                // member's size replaces it, with only this member's cell filled.
                Object[] newMetadata = new Object[size];
                newMetadata[index] = metadata;
                super.attachTo(future, newMetadata);
            }
        }
        @Override
        public Object extractFrom(Future<?> future) {
            Object metadata = super.extractFrom(future);
            if (metadata instanceof Object[]) {
                return ((Object[])metadata)[index];
            }
            else {
                return null;
            }
        }
        @Override
        public Object removeFrom(Future<?> future) {
            // Clears only this member's cell and leaves the array attached, so the other members'
            // metadata survives.
            Object metadata = super.extractFrom(future);
            if (metadata instanceof Object[]) {
                Object[] metadataArray = (Object[])metadata;
                Object result = metadataArray[index];
                metadataArray[index] = null;
                return result;
            }
            else {
                return null;
            }
        }
    }

    private final ScalaFutureInstrumentation[] instrumentations;
    private final int length;
    /**
     * One EMPTY_CONTEXT per member, handed out by getContexts in place of a real context array;
     * the same array is reused across calls and only read.
     */
    private final Object[] emptyContexts;

    public ScalaFutureEnsemble(List<ScalaFutureInstrumentation> list) {
        this.length = list.size();
        instrumentations = new ScalaFutureInstrumentation[this.length];
        list.toArray(instrumentations);
        emptyContexts = new Object[this.length];
        Arrays.fill(emptyContexts, ScalaFutureInstrumentation.EMPTY_CONTEXT);
    }
    @Override
    public <T> T accessByClass(Class<T> cls) {
        // The ensemble itself wins over its members; otherwise the first member, in list order,
        // that yields a non-null result is returned.
        if (cls.isInstance(this)) {
            return cls.cast(this);
        }
        for (int i = 0; i < length; ++i) {
            T result = instrumentations[i].accessByClass(cls);
            if (result != null)
                return result;
        }
        return null;
    }
    /**
     * Unlike accessByClass, collects a match from every member and does not test the ensemble
     * itself; the list is empty when nothing matches.
     */
    public <T> List<T> getAll(Class<T> cls) {
        List<T> result = new LinkedList<>();
        for (int i = 0; i < length; ++i) {
            T x = instrumentations[i].accessByClass(cls);
            if (x != null) {
                result.add(x);
            }
        }
        return result;
    }
    @Override
    public void futureCreated(Future<?> future) {
        for (int i = 0; i < length; ++i) {
            instrumentations[i].futureCreated(future);
        }
    }
    @Override
    public Object futureCompleting(Future<?> future) {
        // newContexts[i] holds member i's context; callers pass this array back into later hooks,
        // where getContexts unpacks it.
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureCompleting(future);
        }
        return newContexts;
    }
    private final Object[] getContexts(Object contexts) {
        // The marker is matched by identity; any other value is cast to Object[] and is expected
        // to have one cell per member.
        if (contexts == ScalaFutureInstrumentation.EMPTY_CONTEXT) {
            return emptyContexts;
        }
        else {
            return (Object[])contexts;
        }
    }
    @Override
    public Object futureRunnableScheduled(Future<?> future, ExecutionContext ctx) {
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureRunnableScheduled(future, ctx);
        }
        return newContexts;
    }
    @Override
    public Object futureRunnableStarted(Future<?> future, ExecutionContext ctx, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureRunnableStarted(future, ctx, originalContexts[i]);
        }
        return newContexts;
    }
    @Override
    public void futureRunnableCompleted(Future<?> future, ExecutionContext ctx, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].futureRunnableCompleted(future, ctx, originalContexts[i]);
        }
    }
    @Override
    public Object futureCallbackAdded(Future<?> future, ExecutionContext ctx) {
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureCallbackAdded(future, ctx);
        }
        return newContexts;
    }
    @Override
    public Object futureCallbackScheduled(
        Future<?> future, ExecutionContext ctx, Object runnableContexts, Object callbackContexts
    ) {
        // The two incoming contexts are unpacked separately, and member i receives cell i of each.
        Object[] originalRunnableContexts = getContexts(runnableContexts);
        Object[] originalCallbackContexts = getContexts(callbackContexts);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureCallbackScheduled(
                future, ctx, originalRunnableContexts[i], originalCallbackContexts[i]
            );
        }
        return newContexts;
    }
    @Override
    public Object futureCallbackStarted(Future<?> future, ExecutionContext ctx, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureCallbackStarted(future, ctx, originalContexts[i]);
        }
        return newContexts;
    }
    @Override
    public void futureCallbackCompleted(Future<?> future, ExecutionContext ctx, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].futureCallbackCompleted(future, ctx, originalContexts[i]);
        }
    }
    @Override
    public Object futureSyncCallbackStarted(Future<?> future, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            newContexts[i] = instrumentations[i].futureSyncCallbackStarted(future, originalContexts[i]);
        }
        return newContexts;
    }
    @Override
    public void futureSyncCallbackCompleted(Future<?> future, Object contexts) {
        Object[] originalContexts = getContexts(contexts);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].futureSyncCallbackCompleted(future, originalContexts[i]);
        }
    }
}
