package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Routers hand messages to their routees from sendMessage, without going through their own
 * mailbox, so the router's receive is reported there.
 */
public class RoutedActorCellInstrumenter {

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> builder
          .transform("akka/routing/RoutedActorCell",
              Helpers.wrapMethods(data, "akka/routing/InstrumentedRoutedActorCell", "sendMessage(Lakka/dispatch/Envelope;)V"));
}
