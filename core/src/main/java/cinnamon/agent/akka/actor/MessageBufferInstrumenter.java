/*
 * Rewrites MessageBuffer and its Node class so that buffered messages carry a context. The
 * buffer's foreach is wrapped with InstrumentedMessageBuffer's version. In append, a call to the
 * new node's cnmAppended is inserted right after each Node constructor call. Node gains a
 * cnmContext field and the cnmAppended and cnmInstrumentation methods taken from
 * InstrumentedMessageBuffer$Node, and its apply is wrapped as well.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.asm.Opcodes;

/**
 * Reports the messages that a MessageBuffer holds: each append, each run over the buffer, and each
 * element as it is handed on. The instrumentation is the current actor's.
 */
public class MessageBufferInstrumenter {

  private static final String MESSAGE_BUFFER = "akka/util/MessageBuffer";
  private static final String NODE = "akka/util/MessageBuffer$Node";
  private static final String INSTRUMENTED_MESSAGE_BUFFER = "akka/util/InstrumentedMessageBuffer";
  private static final String INSTRUMENTED_NODE = "akka/util/InstrumentedMessageBuffer$Node";
  /**
   * Must match the INVOKEVIRTUAL inserted into append. That call consumes the reference left by
   * the constructor call and leaves cnmAppended's result in its place, so cnmAppended has to
   * return a Node for the rest of append to use.
   */
  private static final String APPENDED_METHOD = "cnmAppended()Lakka/util/MessageBuffer$Node;";

  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) -> builder
          .transform(MESSAGE_BUFFER,
              Helpers.wrapMethods(data, INSTRUMENTED_MESSAGE_BUFFER, "foreach(Lscala/Function2;)V")
                  // each new node reports itself before it is linked in
                  .andThen(new CodeInsertingTransformer(data, "append(Ljava/lang/Object;Lakka/actor/ActorRef;)Lakka/util/MessageBuffer;",
                      new CodeInsertingTransformer.AfterCallAddingInsertionPoint(NODE,
                          "<init>(Lakka/util/MessageBuffer$Node;Ljava/lang/Object;Lakka/actor/ActorRef;)V",
                          visitor -> visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NODE, "cnmAppended", "()Lakka/util/MessageBuffer$Node;", false)),
                      MESSAGE_BUFFER, null)))
          .transform(NODE,
              new ItemAddingTransformer(data, NameAndAccess.convert("cnmContext"),
                  NameAndAccess.convert(APPENDED_METHOD, "cnmInstrumentation()Lcinnamon/instrument/akka/ActorInstrumentation;"),
                  INSTRUMENTED_NODE)
                  .andThen(Helpers.wrapMethods(data, INSTRUMENTED_NODE, "apply(Lscala/Function2;)V")));
}
