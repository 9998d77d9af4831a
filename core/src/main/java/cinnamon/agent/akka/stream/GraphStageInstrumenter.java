package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Every stage logic gets a metadata slot, and reports the elements it pulls, pushes and grabs, and
 * its failure.
 */
public class GraphStageInstrumenter {
  private static final String GRAPH_STAGE_LOGIC = "akka/stream/stage/GraphStageLogic";

  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
    .transform(GRAPH_STAGE_LOGIC,
      Helpers.addScalaVars(data, GRAPH_STAGE_LOGIC, "cnmMetadata", "Ljava/lang/Object;")
        .andThen(Helpers.wrapMethods(data, GRAPH_STAGE_LOGIC, "pull(Lakka/stream/Inlet;)V",
          "push(Lakka/stream/Outlet;Ljava/lang/Object;)V", "grab(Lakka/stream/Inlet;)Ljava/lang/Object;",
          "failStage(Ljava/lang/Throwable;)V")));
}
