/*
 * Rewrites the class that carries the FaultHandling trait's method bodies, which Trait names for
 * the running Scala version, by inserting calls into two of its methods. Before each return of
 * handleInvokeFailure it calls InstrumentedFaultHandling's callEventActorFailure, and before each
 * return of finishTerminate it calls callActorStopped. Both insertions run in one transform of
 * that class, chained with andThen.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Reports an actor's failures as they are handled, and its stop once it has terminated.
 */
public class FaultHandlingInstrumenter {

  private static final String FAULT_HANDLING = "akka/actor/dungeon/FaultHandling";
  private static final String INSTRUMENTED_FAULT_HANDLING = "akka/actor/dungeon/InstrumentedFaultHandling";
  private static final String ACTOR_CELL = "akka/actor/ActorCell";
  /**
   * Parameter descriptors shared by handleInvokeFailure and callEventActorFailure, an immutable
   * Iterable then a Throwable, so both methods are looked up with the same parameter list.
   */
  private static final String FAILURE_ARGS = "Lscala/collection/immutable/Iterable;Ljava/lang/Throwable;";

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> {
        final Trait faultHandling = new Trait(data.getScalaVersion(), FAULT_HANDLING, ACTOR_CELL);
        final Trait instrumented = new Trait(data.getScalaVersion(), INSTRUMENTED_FAULT_HANDLING, ACTOR_CELL);
        return builder.transform(faultHandling.getImplementationName(),
            new CodeInsertingTransformer(data, faultHandling.getMethod("handleInvokeFailure", FAILURE_ARGS, "V"),
                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                instrumented.getImplementationName(), instrumented.getMethod("callEventActorFailure", FAILURE_ARGS, "V"))
                .andThen(new CodeInsertingTransformer(data, faultHandling.getMethod("finishTerminate"),
                    new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                    instrumented.getImplementationName(), instrumented.getMethod("callActorStopped"))));
      };
}
