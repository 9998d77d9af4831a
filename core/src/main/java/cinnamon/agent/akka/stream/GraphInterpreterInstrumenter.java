/*
 * Registers bytecode transforms for two Akka stream interpreter classes through one
 * TransformerAdder. The interpreter class gets a chain joined with andThen: six method descriptors
 * go to Helpers.wrapMethods, then three Helpers.redirectCallStatically steps, then
 * Helpers.addClass for FinishSignals. Each redirect step names a handler call inside processEvent
 * and a static FinishSignals method as its target. The connection class gets six named fields,
 * each typed as Object, through Helpers.addScalaVars.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class GraphInterpreterInstrumenter {
  private static final String GRAPH_INTERPRETER = "akka/stream/impl/fusing/GraphInterpreter";
  private static final String CONNECTION = "akka/stream/impl/fusing/GraphInterpreter$Connection";
  /**
   * Descriptors use JVM internal form: the method name, the parameter types in parentheses, then
   * the return type, with V meaning void.
   */
  private static final String PROCESS_PULL = "processPull(Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String PROCESS_PUSH = "processPush(Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String COMPLETE = "complete(Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String FAIL = "fail(Lakka/stream/impl/fusing/GraphInterpreter$Connection;Ljava/lang/Throwable;)V";
  private static final String CANCEL = "cancel(Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String FINALIZE_STAGE = "finalizeStage(Lakka/stream/stage/GraphStageLogic;)V";
  private static final String PROCESS_EVENT = "processEvent(Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String FINISH_SIGNALS = "akka/stream/impl/fusing/FinishSignals";
  private static final String OUT_HANDLER = "akka/stream/stage/OutHandler";
  private static final String ON_DOWNSTREAM_FINISH = "onDownstreamFinish()V";
  /**
   * The target takes the OutHandler first, then the connection, because onDownstreamFinish itself
   * takes no arguments.
   */
  private static final String DOWNSTREAM_FINISH = "downstreamFinish(Lakka/stream/stage/OutHandler;Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String IN_HANDLER = "akka/stream/stage/InHandler";
  private static final String ON_UPSTREAM_FINISH = "onUpstreamFinish()V";
  private static final String UPSTREAM_FINISH = "upstreamFinish(Lakka/stream/stage/InHandler;Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  private static final String ON_UPSTREAM_FAILURE = "onUpstreamFailure(Ljava/lang/Throwable;)V";
  /**
   * The Throwable sits between the handler and the connection, so each target lists the receiver,
   * then the handler method's own arguments, then the connection.
   */
  private static final String UPSTREAM_FAILURE = "upstreamFailure(Lakka/stream/stage/InHandler;Ljava/lang/Throwable;Lakka/stream/impl/fusing/GraphInterpreter$Connection;)V";
  /**
   * These six names become new fields on the connection class; in the addScalaVars call below,
   * each name is followed by its type, OBJECT_TYPE.
   */
  private static final String METADATA_FIELD = "cnmMetadata";
  private static final String PULL_CONTEXT_FIELD = "cnmPullContext";
  private static final String PUSH_CONTEXT_FIELD = "cnmPushContext";
  private static final String COMPLETE_CONTEXT_FIELD = "cnmCompleteContext";
  private static final String FAIL_CONTEXT_FIELD = "cnmFailContext";
  private static final String CANCEL_CONTEXT_FIELD = "cnmCancelContext";

  /**
   * JVM type descriptor for java.lang.Object, passed as the type of every added field.
   */
  private static final String OBJECT_TYPE = "Ljava/lang/Object;";
  // local variable slot holding the connection argument
  private static final int[] ALOAD_CONNECTION = new int[]{1};

  /**
   * Both transform calls run on the same builder, and the builder returned by the second one is
   * the lambda's result.
   */
  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) ->
    builder
      .transform(GRAPH_INTERPRETER,
        Helpers.wrapMethods(data, GRAPH_INTERPRETER, PROCESS_PULL, PROCESS_PUSH, COMPLETE, FAIL, CANCEL, FINALIZE_STAGE)
          .andThen(Helpers.redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT, OUT_HANDLER, ON_DOWNSTREAM_FINISH, ALOAD_CONNECTION, FINISH_SIGNALS, DOWNSTREAM_FINISH))
          .andThen(Helpers.redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT, IN_HANDLER, ON_UPSTREAM_FINISH, ALOAD_CONNECTION, FINISH_SIGNALS, UPSTREAM_FINISH))
          .andThen(Helpers.redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT, IN_HANDLER, ON_UPSTREAM_FAILURE, ALOAD_CONNECTION, FINISH_SIGNALS, UPSTREAM_FAILURE))
          .andThen(Helpers.addClass(data, FINISH_SIGNALS))
      )
      .transform(CONNECTION,
        Helpers.addScalaVars(data, CONNECTION, METADATA_FIELD, OBJECT_TYPE, PULL_CONTEXT_FIELD, OBJECT_TYPE, PUSH_CONTEXT_FIELD, OBJECT_TYPE, COMPLETE_CONTEXT_FIELD, OBJECT_TYPE, FAIL_CONTEXT_FIELD, OBJECT_TYPE, CANCEL_CONTEXT_FIELD, OBJECT_TYPE)
      )
    ;

}
