/*
 * Registers the Akka Actor module as a filter that applies to type names starting with akka/. Once
 * its check of hasInstrumentation()Z on akka/actor/ExtendedActorSystem lets it proceed, it runs
 * the listed transformer adders and makes the listed helper classes available from the SPI jar.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;

public final class AkkaActorInstrumenter {

  /**
   * The adders run in this order over one shared builder. The second list gives internal class
   * names without .class. Nested classes such as Ensemble$MultiActorMetadata are listed separately
   * because each class file is copied on its own.
   */
  public static final TransformerFilterAdder instance =
      builder -> builder
          .filterStartsWith("akka/",
              new AkkaTransformerFilter("Akka Actor", "akka/actor/ExtendedActorSystem", "hasInstrumentation()Z",
                  Arrays.asList(
                      ActorRefInstrumenter.instance,
                      EnvelopeInstrumenter.instance,
                      ActorSystemInstrumenter.instance,
                      SystemMessageInstrumenter.instance,
                      ActorCellInstrumenter.instance,
                      FaultHandlingInstrumenter.instance,
                      StashInstrumenter.instance,
                      DispatcherInstrumenter.instance,
                      MailboxInstrumenter.instance,
                      MessageBufferInstrumenter.instance,
                      RoutedActorCellInstrumenter.instance
                  ),
                  Arrays.asList(
                      "cinnamon/instrument/akka/ActorMetadata",
                      "cinnamon/instrument/akka/DispatcherMetadata",
                      "cinnamon/instrument/akka/ActorInstrumentation",
                      "cinnamon/instrument/akka/ActorInstrumentation$DisabledException",
                      "cinnamon/instrument/akka/EmptyActorInstrumentation",
                      "cinnamon/instrument/akka/NoActorInstrumentation",
                      "cinnamon/instrument/akka/RemoteInstrumentation",
                      "cinnamon/instrument/akka/EmptyRemoteInstrumentation",
                      "cinnamon/instrument/akka/Ensemble",
                      "cinnamon/instrument/akka/Ensemble$MultiActorMetadata",
                      "cinnamon/instrument/akka/Ensemble$MultiDispatcherMetadata"
                  )
              )
          );

}
