/*
 * Registers transforms on two Akka stream materialization classes. The materialize method of
 * PhasedFusingActorMaterializer, named by its full descriptor, goes to Helpers.wrapMethods.
 * GraphStageIsland gets Helpers.replaceMethodAndKeepOriginal with five method descriptors:
 * materializeAtomic, both assignPort overloads, createPublisher and takePublisher.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PhasedFusingActorMaterializerInstrumenter {
  private static final String PHASED_FUSING_ACTOR_MATERIALIZER = "akka/stream/impl/PhasedFusingActorMaterializer";
  private static final String MATERIALIZE = "materialize(Lakka/stream/Graph;Lakka/stream/Attributes;Lakka/stream/impl/Phase;Lscala/collection/immutable/Map;)Ljava/lang/Object;";

  private static final String GRAPH_STAGE_ISLAND = "akka/stream/impl/GraphStageIsland";
  private static final String MATERIALIZE_ATOMIC = "materializeAtomic(Lakka/stream/impl/StreamLayout$AtomicModule;Lakka/stream/Attributes;)Lscala/Tuple2;";
  /**
   * The two assignPort overloads differ only in their first parameter, InPort versus OutPort, so a
   * full descriptor is needed to tell them apart.
   */
  private static final String ASSIGN_PORT_IN = "assignPort(Lakka/stream/InPort;ILakka/stream/stage/GraphStageLogic;)V";
  private static final String ASSIGN_PORT_OUT = "assignPort(Lakka/stream/OutPort;ILakka/stream/stage/GraphStageLogic;)V";
  private static final String CREATE_PUBLISHER = "createPublisher(Lakka/stream/OutPort;Lakka/stream/stage/GraphStageLogic;)Lorg/reactivestreams/Publisher;";
  private static final String TAKE_PUBLISHER = "takePublisher(ILorg/reactivestreams/Publisher;)V";

  /**
   * The two transform calls are chained on the builder, and the builder returned by the second one
   * is the result.
   */
  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
    .transform(PHASED_FUSING_ACTOR_MATERIALIZER,
      Helpers.wrapMethods(data, PHASED_FUSING_ACTOR_MATERIALIZER, MATERIALIZE)
    )
    .transform(GRAPH_STAGE_ISLAND, Helpers.replaceMethodAndKeepOriginal(data, MATERIALIZE_ATOMIC, ASSIGN_PORT_IN, ASSIGN_PORT_OUT, CREATE_PUBLISHER, TAKE_PUBLISHER));
}
