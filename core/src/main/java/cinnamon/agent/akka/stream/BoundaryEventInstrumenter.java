package cinnamon.agent.akka.stream;

import static cinnamon.agent.core.util.Helpers.param;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.datastructure.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BoundaryEventInstrumenter {

  private static final String GRAPH_INTERPRETER = "akka/stream/impl/fusing/GraphInterpreter";
  private static final String GRAPH_INTERPRETER_SHELL =
      "akka/stream/impl/fusing/GraphInterpreterShell";

  private static final String ACTOR_GRAPH_INTERPRETER =
      "akka/stream/impl/fusing/ActorGraphInterpreter";
  private static final String BATCHING_ACTOR_INPUT_BOUNDARY =
      "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary";
  private static final String ACTOR_OUTPUT_BOUNDARY =
      "akka/stream/impl/fusing/ActorGraphInterpreter$ActorOutputBoundary";

  private static final String GRAPH_STAGE_LOGIC = "akka/stream/stage/GraphStageLogic";
  private static final String OBJECT = "java/lang/Object";
  private static final String PROMISE = "scala/concurrent/Promise";
  private static final String FUNCTION1 = "scala/Function1";
  private static final String THROWABLE = "java/lang/Throwable";
  private static final String SUBSCRIPTION = "org/reactivestreams/Subscription";

  private static final String CONTEXT_FIELD = "cnmContext";
  private static final String INITIALIZE_CONTEXT = "cnmInitializeContext()V";

  private static final String ASYNC_INPUT =
      "akka/stream/impl/fusing/GraphInterpreterShell$AsyncInput";

  /**
   * This is a key into the map from versionedStrings, not a descriptor.
   */
  private static final String ASYNC_INPUT_INIT_PARAMS = "async-input-init-params";
  /**
   * Constructor parameters of AsyncInput below AKKA_257_VERSION: two shells, a GraphStageLogic, an
   * Object and a Function1. The later list inserts a Promise before the Function1.
   */
  private static final String ASYNC_INPUT_INIT_PARAMS_250_256 =
      param(GRAPH_INTERPRETER_SHELL)
          + param(GRAPH_INTERPRETER_SHELL)
          + param(GRAPH_STAGE_LOGIC)
          + param(OBJECT)
          + param("scala/Function1");
  private static final String ASYNC_INPUT_INIT_PARAMS_257_25X =
      param(GRAPH_INTERPRETER_SHELL)
          + param(GRAPH_INTERPRETER_SHELL)
          + param(GRAPH_STAGE_LOGIC)
          + param(OBJECT)
          + param(PROMISE)
          + param(FUNCTION1);

  private static final String STARTED_CONTEXT_FIELD = "cnmStartedContext";
  private static final String EXECUTE = "execute(I)I";
  /**
   * Another map key; the runAsyncInput descriptor is looked up per version.
   */
  private static final String RUN_ASYNC_INPUT = "run-async-input";
  /**
   * Same split as the constructor lists: from AKKA_257_VERSION on, runAsyncInput takes an extra
   * Promise between the Object and the Function1.
   */
  private static final String RUN_ASYNC_INPUT_250_256 =
      "runAsyncInput(" + param(GRAPH_STAGE_LOGIC) + param(OBJECT) + param(FUNCTION1) + ")V";
  private static final String RUN_ASYNC_INPUT_257_25X =
      "runAsyncInput("
          + param(GRAPH_STAGE_LOGIC)
          + param(OBJECT)
          + param(PROMISE)
          + param(FUNCTION1)
          + ")V";
  private static final String BEFORE_RUN_ASYNC_INPUT = "beforeRunAsyncInput()V";
  private static final String AFTER_RUN_ASYNC_INPUT = "afterRunAsyncInput()V";

  /**
   * The leading parameters shared by the four input boundary event constructors. Each event
   * appends its own payload: OnSubscribe adds a Subscription, OnNext an Object and OnError a
   * Throwable, while OnComplete adds nothing.
   */
  private static final String INPUT_BOUNDARY_PARAMS =
      param(BATCHING_ACTOR_INPUT_BOUNDARY) + param(GRAPH_INTERPRETER_SHELL);

  private static final String ON_SUBSCRIBE =
      BATCHING_ACTOR_INPUT_BOUNDARY + "$" + "OnSubscribe";
  private static final String ON_SUBSCRIBE_INIT_PARAMS =
      INPUT_BOUNDARY_PARAMS + param(SUBSCRIPTION);

  private static final String ON_NEXT = BATCHING_ACTOR_INPUT_BOUNDARY + "$" + "OnNext";
  private static final String ON_NEXT_INIT_PARAMS = INPUT_BOUNDARY_PARAMS + param(OBJECT);

  private static final String ON_COMPLETE =
      BATCHING_ACTOR_INPUT_BOUNDARY + "$" + "OnComplete";
  private static final String ON_COMPLETE_INIT_PARAMS = INPUT_BOUNDARY_PARAMS;

  private static final String ON_ERROR = BATCHING_ACTOR_INPUT_BOUNDARY + "$" + "OnError";
  private static final String ON_ERROR_INIT_PARAMS = INPUT_BOUNDARY_PARAMS + param(THROWABLE);

  private static final String OUTPUT_BOUNDARY_PARAMS = param(ACTOR_OUTPUT_BOUNDARY);

  private static final String REQUEST_MORE = ACTOR_GRAPH_INTERPRETER + "$" + "RequestMore";
  /**
   * J is the JVM descriptor for long, so RequestMore's constructor takes the output boundary and a
   * long.
   */
  private static final String REQUEST_MORE_INIT_PARAMS = OUTPUT_BOUNDARY_PARAMS + "J";

  private static final String CANCEL = ACTOR_GRAPH_INTERPRETER + "$" + "Cancel";
  private static final String CANCEL_INIT_PARAMS = OUTPUT_BOUNDARY_PARAMS;

  private static final String INSTRUMENTED_SIMPLE_BOUNDARY_EVENT =
      ACTOR_GRAPH_INTERPRETER + "$" + "InstrumentedSimpleBoundaryEvent";
  private static final String EXECUTE_EVENT = "execute()V";

  /**
   * Both entries use the same test. An Akka version below AKKA_257_VERSION selects the _250_256
   * strings, and one equal to or above it selects the _257_25X strings, so the constructor and
   * method descriptors always come from the same side.
   */
  private static Map<String, String> versionedStrings(AkkaStreamInstrumenterData data) {
    Map<String, String> map = new HashMap<>();
    map.put(
        ASYNC_INPUT_INIT_PARAMS,
        data.getAkkaVersion().compareTo(AkkaVersions.AKKA_257_VERSION) < 0
            ? ASYNC_INPUT_INIT_PARAMS_250_256
            : ASYNC_INPUT_INIT_PARAMS_257_25X);
    map.put(
        RUN_ASYNC_INPUT,
        data.getAkkaVersion().compareTo(AkkaVersions.AKKA_257_VERSION) < 0
            ? RUN_ASYNC_INPUT_250_256
            : RUN_ASYNC_INPUT_257_25X);
    return map;
  }

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance =
      (builder, data) -> {
        // AsyncInput gets context fields and hooks around the execute call in runAsyncInput;
        // the boundary events get a context field and a wrapped execute.
        Map<String, String> map = versionedStrings(data);

        // The field helper and the call-insertion helper are joined with andThen into one
        // transformer for AsyncInput. Both look up their descriptors in the versioned map.
        builder
            .transform(
                ASYNC_INPUT,
                Helpers.addScalaFinalVars(
                        data,
                        ASYNC_INPUT,
                        map.get(ASYNC_INPUT_INIT_PARAMS),
                        INITIALIZE_CONTEXT,
                        CONTEXT_FIELD,
                        param(OBJECT),
                        STARTED_CONTEXT_FIELD,
                        param(OBJECT))
                    .andThen(
                        Helpers.insertBeforeAndAfterCall(
                            data,
                            EXECUTE,
                            GRAPH_INTERPRETER,
                            map.get(RUN_ASYNC_INPUT),
                            ASYNC_INPUT,
                            BEFORE_RUN_ASYNC_INPUT,
                            AFTER_RUN_ASYNC_INPUT)));

        // All six events are handled the same way: p.v1 is the class to transform and p.v2 its
        // constructor parameter list. INSTRUMENTED_SIMPLE_BOUNDARY_EVENT is passed as the type
        // name to both helpers.
        for (Pair<String, String> p :
            Arrays.asList(
                Pair.of(ON_SUBSCRIBE, ON_SUBSCRIBE_INIT_PARAMS),
                Pair.of(ON_NEXT, ON_NEXT_INIT_PARAMS),
                Pair.of(ON_COMPLETE, ON_COMPLETE_INIT_PARAMS),
                Pair.of(ON_ERROR, ON_ERROR_INIT_PARAMS),
                Pair.of(REQUEST_MORE, REQUEST_MORE_INIT_PARAMS),
                Pair.of(CANCEL, CANCEL_INIT_PARAMS))) {
          builder.transform(
              p.v1,
              Helpers.addScalaFinalVars(
                      data,
                      INSTRUMENTED_SIMPLE_BOUNDARY_EVENT,
                      p.v2,
                      INITIALIZE_CONTEXT,
                      CONTEXT_FIELD,
                      param(OBJECT))
                  .andThen(
                      Helpers.wrapMethods(data, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, EXECUTE_EVENT)));
        }
        return builder;
      };
}
