package akka.stream.impl;

import akka.stream.Materializer;

/**
 * Same-name copy of the companion object of Buffer, read as bytes only: with instrumentation, the
 * buffers that stages create from a materializer report what they hold.
 */
public final class Buffer$ {

    public <T> Buffer<T> originalApply(int size, Materializer materializer) {
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Buffer<T> apply(int size, Materializer materializer) {
        Buffer<T> buffer = originalApply(size, materializer);
        if (materializer.cnmHasInstrumentation()) return new InstrumentedBuffer<T>((Buffer) buffer, materializer.cnmInstrumentation());
        return buffer;
    }
}
