/*
 * Builds the transformers that prepare scala.util.Try for Future context tracking, all drawing
 * their class bytes from the given ScalaFutureInstrumenterData. Try gains two future-related
 * methods, Success and Failure are made non-final, and the Try$ companion gains two new nested
 * classes plus two methods. The nested classes list Success and Failure among their superclasses,
 * so those two classes must also be transformed for the instrumented subclasses to load.
 * Transformers chained with andThen for one class run as a single transformation of that class.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AccessChangingTransformer;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.scala.future.ScalaFutureInstrumenter.ScalaFutureInstrumenterData;
import cinnamon.shaded.asm.Opcodes;

import java.util.Arrays;
import java.util.Collections;

public class TryInstrumenter {
    /**
     * Names use the JVM internal form with slashes, as class-file transformers expect.
     */
    private static final String TRY_CLASS = "scala/util/Try";
    private static final String SUCCESS_CLASS = "scala/util/Success";
    private static final String FAILURE_CLASS = "scala/util/Failure";

    /**
     * Scala compiles a companion object to a class whose name ends in "$", so this is Try's
     * companion.
     */
    private static final String TRY_OBJECT = "scala/util/Try$";
    /**
     * Binary names nested under Try$, the class that addClass adds them to.
     */
    private static final String INSTRUMENTED_SUCCESS = "scala/util/Try$InstrumentedSuccess";
    private static final String INSTRUMENTED_FAILURE = "scala/util/Try$InstrumentedFailure";

    /**
     * Each constant is a method name joined directly to its JVM descriptor, e.g. cnmGetContext
     * taking a Try and returning an Object.
     */
    private static final String INSTRUMENTED_METHOD = "cnmInstrumented(Lscala/util/Try;Ljava/lang/Object;)Lscala/util/Try;";
    private static final String GET_CONTEXT_METHOD = "cnmGetContext(Lscala/util/Try;)Ljava/lang/Object;";
    private static final String FUTURE_COMPLETING_METHOD = "cnmFutureCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";
    private static final String FUTURE_CREATED_AND_COMPLETING_METHOD = "cnmFutureCreatedAndCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

    /**
     * Success and Failure must lose their final flag before the instrumented subclasses added to
     * Try$ can extend them.
     */
    public static final TransformerAdder<ScalaFutureInstrumenterData> instance = (builder, data) -> builder
            .transform(TRY_CLASS, addMethod(data, TRY_CLASS, FUTURE_COMPLETING_METHOD)
                    .andThen(addMethod(data, TRY_CLASS, FUTURE_CREATED_AND_COMPLETING_METHOD)))
            .transform(SUCCESS_CLASS, makeClassNonFinal(data, SUCCESS_CLASS))
            .transform(FAILURE_CLASS, makeClassNonFinal(data, FAILURE_CLASS))
            .transform(TRY_OBJECT, addClass(data, INSTRUMENTED_SUCCESS, TRY_CLASS, SUCCESS_CLASS)
                    .andThen(addClass(data, INSTRUMENTED_FAILURE, TRY_CLASS, FAILURE_CLASS))
                    .andThen(addMethod(data, TRY_OBJECT, INSTRUMENTED_METHOD))
                    .andThen(addMethod(data, TRY_OBJECT, GET_CONTEXT_METHOD))
            )
            ;

    /**
     * Leaving out ACC_FINAL lets the class be subclassed.
     */
    private static AccessChangingTransformer makeClassNonFinal(ScalaFutureInstrumenterData data, String className) {
        // The flags are given in full, public plus ACC_SUPER, rather than having one bit cleared
        // from the existing flags.
        return new AccessChangingTransformer(data, new NameAndAccess(className, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER));
    }

    /**
     * Superclasses are passed through for the added class, such as Try followed by Success for
     * InstrumentedSuccess.
     */
    private static ClassAddingTransformer addClass(ScalaFutureInstrumenterData data, String className, String... superClasses) {
        // The added class goes in as a one-element list; the superclasses keep their call-site
        // order.
        return new ClassAddingTransformer(data, Arrays.asList(className), Arrays.asList(superClasses));
    }

    /**
     * Adds only a method, with no fields; the name and descriptor are split into a NameAndAccess.
     */
    private static ItemAddingTransformer addMethod(ScalaFutureInstrumenterData data, String className, String nameAndDescriptor) {
        // The target class comes last here, unlike addClass where the new class name comes first.
        return new ItemAddingTransformer(data, Collections.emptyList(), NameAndAccess.convert(nameAndDescriptor), className);
    }
}
