/*
 * Adds the hooks used when the split brain resolver is instrumented. The Strategy base class gains
 * an _actorSystem member with a getter and a setter. The resolver's constructor gets a call to
 * SplitBrainResolverInstrumentation inserted before it returns. The decide method of each of the
 * four concrete strategies is wrapped with SplitBrainResolverStrategyInstrumentation. All six
 * transforms are chained on one builder, and the lambda returns the builder from the last call.
 */
package cinnamon.agent.akka.sbr;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class SplitBrainResolverStrategyInstrumenter {
  private static final String SBR = "com/calvotor/akka/sbr/SplitBrainResolver";
  private static final String SBR_INSTRUMENTATION = "akka/sbr/SplitBrainResolverInstrumentation";

  private static final String SBR_STRATEGY = "com/calvotor/akka/sbr/SplitBrainResolver$Strategy";
  private static final String SBR_STRATEGY_INSTRUMENTATION =
      "akka/sbr/SplitBrainResolverStrategyInstrumentation";

  private static final String SBR_STRATEGY_STATIC_QUORUM =
      "com/calvotor/akka/sbr/SplitBrainResolver$StaticQuorum";
  private static final String SBR_STRATEGY_KEEP_MAJORITY =
      "com/calvotor/akka/sbr/SplitBrainResolver$KeepMajority";
  private static final String SBR_STRATEGY_KEEP_OLDEST =
      "com/calvotor/akka/sbr/SplitBrainResolver$KeepOldest";
  private static final String SBR_STRATEGY_KEEP_REFEREE =
      "com/calvotor/akka/sbr/SplitBrainResolver$KeepReferee";

  /**
   * These are JVM method descriptors. decide takes no arguments and returns a Decision. The
   * constructor and setActorSystem have the same parameter list, a FiniteDuration followed by a
   * Strategy, so the inserted call takes arguments of the same types the constructor receives.
   */
  private static final String DECIDE_METHOD =
      "decide()Lcom/calvotor/akka/sbr/SplitBrainResolver$Decision;";
  private static final String INIT_METHOD =
      "<init>(Lscala/concurrent/duration/FiniteDuration;Lcom/calvotor/akka/sbr/SplitBrainResolver$Strategy;)V";
  private static final String SET_ACTOR_SYSTEM_METHOD =
      "setActorSystem(Lscala/concurrent/duration/FiniteDuration;Lcom/calvotor/akka/sbr/SplitBrainResolver$Strategy;)V";

  /**
   * The added getter _actorSystem()Lakka/actor/ActorSystem; is the same method the filter in
   * AkkaSplitBrainResolverInstrumenter checks for on the Strategy class. _actorSystem_$eq is how
   * Scala encodes the setter name _actorSystem_= in bytecode.
   */
  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) ->
          builder
              .transform(
                  SBR_STRATEGY,
                  new ItemAddingTransformer(
                      data,
                      NameAndAccess.convert("_actorSystem"),
                      NameAndAccess.convert(
                          "_actorSystem()Lakka/actor/ActorSystem;",
                          "_actorSystem_$eq(Lakka/actor/ActorSystem;)V")))
              .transform(
                  SBR,
                  new CodeInsertingTransformer(
                      data,
                      INIT_METHOD,
                      new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                      SBR_INSTRUMENTATION,
                      SET_ACTOR_SYSTEM_METHOD))
              .transform(
                  SBR_STRATEGY_STATIC_QUORUM,
                  new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                      .wrap(DECIDE_METHOD))
              .transform(
                  SBR_STRATEGY_KEEP_MAJORITY,
                  new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                      .wrap(DECIDE_METHOD))
              .transform(
                  SBR_STRATEGY_KEEP_OLDEST,
                  new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                      .wrap(DECIDE_METHOD))
              .transform(
                  SBR_STRATEGY_KEEP_REFEREE,
                  new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                      .wrap(DECIDE_METHOD));
}
