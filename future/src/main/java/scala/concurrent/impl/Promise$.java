package scala.concurrent.impl;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;

/**
 * Same-name copy of the companion object of impl.Promise, read as bytes only: the agent adds these
 * members to the real object, and the SPI compiles against them.
 */
public final class Promise$ {
    public static Promise$ MODULE$;

    private ScalaFutureInstrumentation cnmInstrumentation;
    private boolean cnmHasInstrumentation;

    public ScalaFutureInstrumentation cnmInstrumentation() {
        return cnmInstrumentation;
    }

    public void cnmInstrumentation_$eq(ScalaFutureInstrumentation instrumentation) {
        cnmInstrumentation = instrumentation;
    }

    public boolean cnmHasInstrumentation() {
        return cnmHasInstrumentation;
    }

    public void cnmHasInstrumentation_$eq(boolean hasInstrumentation) {
        cnmHasInstrumentation = hasInstrumentation;
    }

    /**
     * Inlined at the end of the object's constructor, so the instrumentation is created once, when
     * the first Future or Promise is used.
     */
    public void cnmInitializeInstrumentation() {
        ScalaFutureInstrumentation instrumentation = ScalaFutureInstrumentation.createFromConfig();
        cnmInstrumentation = instrumentation;
        cnmHasInstrumentation = instrumentation != null && instrumentation.enabled();
    }
}
