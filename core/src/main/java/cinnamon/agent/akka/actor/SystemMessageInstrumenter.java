/*
 * Adds a context slot to the SystemMessage trait and to each class in SYSTEM_MESSAGES. The trait
 * is given only the accessor and mutator, while each listed class gets the cnmContext field and
 * both methods from InstrumentedSystemMessage. One transform is chained per class name, so a class
 * that is not in the list gets nothing from here.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Collections;

/**
 * Gives every system message a context slot: systemMessageSent stores its result there, and
 * systemMessageReceived reads it.
 */
public class SystemMessageInstrumenter {

  private static final String SYSTEM_MESSAGE = "akka/dispatch/sysmsg/SystemMessage";
  private static final String INSTRUMENTED_SYSTEM_MESSAGE = "akka/dispatch/sysmsg/InstrumentedSystemMessage";
  private static final String CONTEXT_FIELD = "cnmContext";
  private static final String CONTEXT_METHOD = "cnmContext()Ljava/lang/Object;";
  private static final String SET_CONTEXT_METHOD = "cnmContext_$eq(Ljava/lang/Object;)V";

  /**
   * Every implementation of the sealed trait SystemMessage.
   */
  private static final String[] SYSTEM_MESSAGES = {
      "Create", "Recreate", "Suspend", "Resume", "Terminate", "Supervise", "Watch", "Unwatch", "NoMessage", "Failed",
      "DeathWatchNotification"
  };

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> {
        // The empty field list is needed because an interface can hold no instance field, so only
        // the two methods are asked for here.
        AgentBuilder.TransformerBuilder result = builder.transform(SYSTEM_MESSAGE,
            new ItemAddingTransformer(data, Collections.emptyList(), NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD)));
        for (String message : SYSTEM_MESSAGES) {
          // Each name is prefixed with the sysmsg package, so Create becomes
          // akka/dispatch/sysmsg/Create.
          result = result.transform("akka/dispatch/sysmsg/" + message,
              new ItemAddingTransformer(data, NameAndAccess.convert(CONTEXT_FIELD),
                  NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD), INSTRUMENTED_SYSTEM_MESSAGE));
        }
        return result;
      };
}
