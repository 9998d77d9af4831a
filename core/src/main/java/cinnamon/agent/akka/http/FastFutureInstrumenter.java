/*
 * Patches Akka HTTP's FastFuture helpers. The fulfilled and error future classes each gain a final
 * Object field cnmContext, set up by cnmInitializeContext. Each also has value() replaced and
 * onComplete and transform wrapped. The FastFuture$ object has transformWith$extension1 replaced
 * and gains a strictTransformWithContext$1 method. All replacement and added code comes from the
 * selected instrumentation data.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds instrumentation to keep the HttpContext.
 *
 */
public class FastFutureInstrumenter {
  private static final String FAST_FUTURE_OBJECT = "akka/http/scaladsl/util/FastFuture$";
  // <value> : a value in the future
  private static final String FULFILLED_FUTURE = "akka/http/scaladsl/util/FastFuture$FulfilledFuture";
  // <error> : an error in the future
  private static final String ERROR_FUTURE = "akka/http/scaladsl/util/FastFuture$ErrorFuture";
  // The context field we add everywhere
  private static final String CONTEXT_FIELD = "cnmContext";
  /**
   * Initialiser signature handed to addScalaFinalVars along with the field name and type.
   */
  private static final String INITIALIZE_CONTEXT = "cnmInitializeContext()V";
  private static final String OBJECT = "Ljava/lang/Object;";
  private static final String THROWABLE = "Ljava/lang/Throwable;";
  private static final String FUNCTION1 = "Lscala/Function1;";
  private static final String OPTION = "Lscala/Option;";
  private static final String FUTURE = "Lscala/concurrent/Future;";
  private static final String EXECUTION_CONTEXT = "Lscala/concurrent/ExecutionContext;";
  /**
   * Replaced rather than wrapped, in both future classes.
   */
  private static final String VALUE =  "value()Lscala/Option;";
  private static final String ON_COMPLETE = "onComplete(Lscala/Function1;Lscala/concurrent/ExecutionContext;)V";
  private static final String TRANSFORM = "transform(Lscala/Function1;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";
  /**
   * Extension-method form on FastFuture$, so it is patched on the object class rather than on the
   * future classes.
   */
  private static final String TRANSFORM_WITH = "transformWith$extension1(Lscala/concurrent/Future;Lscala/Function1;Lscala/Function1;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";
  /**
   * Same descriptor as the method added to FastFuture$ below.
   */
  private static final String STRICT_TRANSFORM = "strictTransformWithContext$1(Ljava/lang/Object;Lscala/Function1;Ljava/lang/Object;Lscala/concurrent/Future;)Lscala/concurrent/Future;";

  /**
   * Each future class is changed in a fixed order: the field is added first, then value() is
   * replaced, then the two methods are wrapped. The type after the class name in addScalaFinalVars
   * differs per class: Object for the fulfilled value and Throwable for the error.
   * HttpExtInstrumenter passes its constructor parameter list in that same slot.
   */
  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
    (builder, data) -> builder.transform(
      FULFILLED_FUTURE,
        Helpers.addScalaFinalVars(data, FULFILLED_FUTURE, OBJECT, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
          .andThen(Helpers.replaceMethod(data, VALUE))
          .andThen(Helpers.wrapMethods(data, FULFILLED_FUTURE, ON_COMPLETE, TRANSFORM))
      ).transform(
        ERROR_FUTURE,
        Helpers.addScalaFinalVars(data, ERROR_FUTURE, THROWABLE, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
          .andThen(Helpers.replaceMethod(data, VALUE))
          .andThen(Helpers.wrapMethods(data, ERROR_FUTURE, ON_COMPLETE, TRANSFORM))
      ).transform(
        FAST_FUTURE_OBJECT,
        Helpers.replaceMethod(data, TRANSFORM_WITH)
          .andThen(Helpers.addMethod(data,
            "strictTransformWithContext$1(Ljava/lang/Object;Lscala/Function1;Ljava/lang/Object;Lscala/concurrent/Future;)Lscala/concurrent/Future;"
          ))
      );
}
