package akka.stream.impl.fusing;

/**
 * Compile-time copy of MapAsync, holding the same-name copy of its Holder.
 */
public final class MapAsync {

    /**
     * Same-name copy of MapAsync.Holder, read as bytes only: the hook that mapAsync calls on each
     * holder it takes from its buffer before pushing the element on.
     */
    public static final class Holder {

        public Holder cnmDequeueContext() {
            return this;
        }
    }
}
