package akka.stream;

import akka.stream.impl.SubFusingActorMaterializerImpl;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Same-name copy of Materializer, read as bytes only: every materializer carries the stream
 * instrumentation of its actor system.
 */
public abstract class Materializer {
    private AkkaStreamInstrumentation cnmInstrumentation;
    private boolean cnmHasInstrumentation;

    public AkkaStreamInstrumentation cnmInstrumentation() {
        return cnmInstrumentation;
    }

    public void cnmInstrumentation_$eq(AkkaStreamInstrumentation instrumentation) {
        cnmInstrumentation = instrumentation;
    }

    public boolean cnmHasInstrumentation() {
        return cnmHasInstrumentation;
    }

    public void cnmHasInstrumentation_$eq(boolean hasInstrumentation) {
        cnmHasInstrumentation = hasInstrumentation;
    }

    /**
     * Inlined at the end of the constructor, which subclasses call after storing their own
     * constructor arguments: a sub-fusing materializer shares its delegate's instrumentation, an
     * actor materializer gets its system's.
     */
    public void cnmInitializeInstrumentation() {
        if (this instanceof SubFusingActorMaterializerImpl) {
            Materializer delegate = ((SubFusingActorMaterializerImpl) this).delegate();
            cnmInstrumentation = delegate.cnmInstrumentation();
            cnmHasInstrumentation = delegate.cnmHasInstrumentation();
        } else if (this instanceof ActorMaterializer) {
            AkkaStreamInstrumentation instrumentation = AkkaStreamInstrumentation.createFor(((ActorMaterializer) this).system());
            cnmInstrumentation = instrumentation;
            cnmHasInstrumentation = instrumentation != null && instrumentation.isEnabled();
        }
    }
}
