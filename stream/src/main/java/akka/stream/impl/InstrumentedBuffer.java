/*
 * Wraps another buffer so that each element is stored together with the context that
 * bufferEnqueued returns for it, and that context is handed back to bufferDequeued when the
 * element leaves through dequeue. Capacity, usage and emptiness queries pass straight through, as
 * do clear, dropHead and dropTail. Elements removed by those three calls are therefore never
 * reported as dequeued. peek unwraps the element without reporting anything.
 */
package akka.stream.impl;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * A buffer that keeps the context of each element it holds: bufferEnqueued's result goes back to
 * bufferDequeued with the element.
 */
public final class InstrumentedBuffer<T> implements Buffer<T> {

    /**
     * An element with its context.
     */
    public static final class Element {
        /**
         * The element exactly as passed to enqueue, typed as Object so a single Element class can
         * serve every T.
         */
        final Object elem;
        final Object context;

        Element(Object elem, Object context) {
            this.elem = elem;
            this.context = context;
        }
    }

    /**
     * Holds Element wrappers rather than bare elements, so its used and capacity counts are the
     * same counts this buffer reports.
     */
    private final Buffer<Element> underlying;
    private final AkkaStreamInstrumentation instrumentation;

    public InstrumentedBuffer(Buffer<Element> underlying, AkkaStreamInstrumentation instrumentation) {
        this.underlying = underlying;
        this.instrumentation = instrumentation;
    }

    @Override
    public int capacity() {
        return underlying.capacity();
    }

    @Override
    public int used() {
        return underlying.used();
    }

    @Override
    public boolean isFull() {
        return underlying.isFull();
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    public boolean nonEmpty() {
        return underlying.nonEmpty();
    }

    @Override
    public void enqueue(T elem) {
        // bufferEnqueued runs before the element is stored, so its context already exists by the
        // time any dequeue can take the element.
        underlying.enqueue(new Element(elem, instrumentation.bufferEnqueued(elem)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T dequeue() {
        Element element = underlying.dequeue();
        // The dequeue is reported before the element is returned, with the context captured when
        // that same element was enqueued.
        instrumentation.bufferDequeued(element.elem, element.context);
        return (T) element.elem;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T peek() {
        Element element = underlying.peek();
        // A null from the underlying peek is returned as null instead of being unwrapped.
        return element != null ? (T) element.elem : null;
    }

    @Override
    public void clear() {
        underlying.clear();
    }

    @Override
    public void dropHead() {
        underlying.dropHead();
    }

    @Override
    public void dropTail() {
        underlying.dropTail();
    }
}
