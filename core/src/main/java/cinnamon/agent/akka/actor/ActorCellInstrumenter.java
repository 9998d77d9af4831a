/*
 * Builds the transformers for Akka's ActorCell and for the class that holds Cell's sendMessage
 * body. In ActorCell, callActorStarted from InstrumentedActorCell is inserted after the
 * receive-timeout check call inside create. Then create, invoke and systemInvoke are wrapped with
 * InstrumentedActorCell. sendMessage is replaced in whichever class the Scala version places it.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ActorCellInstrumenter {

  private static final String ACTOR_CELL = "akka/actor/ActorCell";
  private static final String INSTRUMENTED_ACTOR_CELL = "akka/actor/InstrumentedActorCell";

  private static final String METHOD_CREATE = "create(Lscala/Option;)V";
  private static final String METHOD_CALL_ACTOR_STARTED = "callActorStarted()V";
  private static final String METHOD_SYSTEM_INVOKE = "systemInvoke(Lakka/dispatch/sysmsg/SystemMessage;)V";
  private static final String METHOD_INVOKE = "invoke(Lakka/dispatch/Envelope;)V";
  private static final String METHOD_INSTRUMENTED_INVOKE = "instrumentedInvoke(Lakka/dispatch/Envelope;)V";

  private static final String CELL = "akka/actor/Cell";
  private static final String METHOD_NAME_SEND_MESSAGE = "sendMessage";
  private static final String METHOD_ARGUMENTS_SEND_MESSAGE = "Ljava/lang/Object;Lakka/actor/ActorRef;";
  private static final String METHOD_RESULT_SEND_MESSAGE = "V";

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> {
        // Trait works out, from the Scala version, which class holds Cell's method implementations
        // and the matching sendMessage descriptor, because these differ between Scala trait
        // encodings.
        final Trait cell = new Trait(data.getScalaVersion(), CELL);
        final String sendMessageMethod = cell.getMethod(METHOD_NAME_SEND_MESSAGE, METHOD_ARGUMENTS_SEND_MESSAGE, METHOD_RESULT_SEND_MESSAGE);

        return builder
            .transform(ACTOR_CELL,
                Helpers
                    .insertAfterCall(data, METHOD_CREATE, getMethodCheckReceiveTimeout(data), INSTRUMENTED_ACTOR_CELL, METHOD_CALL_ACTOR_STARTED)
                    .andThen(Helpers.wrapMethods(data, INSTRUMENTED_ACTOR_CELL, METHOD_CREATE, METHOD_INVOKE, METHOD_SYSTEM_INVOKE)))
            .transform(cell.getImplementationName(), Helpers.replaceMethod(data, sendMessageMethod, cell.getImplementationName(), sendMessageMethod));
      };

  /**
   * For Akka above 2.5.14 the descriptor takes a boolean. For example, 2.5.14 yields
   * "checkReceiveTimeout()V" and 2.5.15 yields "checkReceiveTimeout(Z)V".
   */
  private static String getMethodCheckReceiveTimeout(final AkkaInstrumenterData data) {
    String result = "checkReceiveTimeout()V";
    if (data.getVersion().compareTo(AkkaVersions.AKKA_2514_VERSION) > 0) {
      result = "checkReceiveTimeout(Z)V";
    }
    return result;
  }

}
