package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Gives every envelope a context slot: actorTold stores its result there, and the receive, drop and
 * stash callbacks read it.
 */
public class EnvelopeInstrumenter {

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> builder
          .transform("akka/dispatch/Envelope", new ItemAddingTransformer(data, NameAndAccess.convert("cnmContext"),
              NameAndAccess.convert("cnmContext()Ljava/lang/Object;", "cnmContext_$eq(Ljava/lang/Object;)V")));
}
