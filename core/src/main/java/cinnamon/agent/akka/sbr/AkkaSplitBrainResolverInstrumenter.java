package cinnamon.agent.akka.sbr;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

/**
 * Registers the split brain resolver filter for classes under com/calvotor/akka/sbr/, checked by
 * the presence of _actorSystem() on SplitBrainResolver, with the strategy instrumenter as its only
 * transformer adder.
 */
public final class AkkaSplitBrainResolverInstrumenter {
  public static final TransformerFilterAdder instance =
      builder ->
          builder.filterStartsWith(
              "com/calvotor/akka/sbr/",
              new AkkaTransformerFilter(
                  "Akka Split Brain Resolver",
                  "com/calvotor/akka/sbr/SplitBrainResolver$Strategy",
                  "_actorSystem()Lakka/actor/ActorSystem;",
                  Arrays.asList(SplitBrainResolverStrategyInstrumenter.instance),
                  Collections.emptyList()));
}
