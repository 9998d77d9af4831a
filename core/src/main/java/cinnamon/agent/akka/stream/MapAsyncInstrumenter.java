/*
 * Resolves, from the detected Akka and Scala versions, which anonymous MapAsync logic class and
 * which push method to instrument. It then registers two transforms: one adds the
 * cnmDequeueContext method to MapAsync$Holder. The other passes the chosen class and method,
 * together with Buffer.dequeue and the Holder type, to Helpers.insertChainCall. versionedStrings
 * has to run first, because the target class name itself comes from its map.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncInstrumenter {
  private static final String MAP_ASYNC = "akka/stream/impl/fusing/MapAsync";
  private static final String MAP_ASYNC_HOLDER = "akka/stream/impl/fusing/MapAsync$Holder";

  /**
   * This and PUSH_NEXT are only lookup keys into the versionedStrings map; they are not class or
   * method names.
   */
  private static final String MAP_ASYNC_LOGIC = "map-async-logic";
  /**
   * The anonymous class index differs across Akka version ranges, so one name is kept for each
   * range.
   */
  private static final String MAP_ASYNC_LOGIC_250_257 = MAP_ASYNC + "$$anon$23";
  private static final String MAP_ASYNC_LOGIC_258_259 = MAP_ASYNC + "$$anon$24";
  private static final String MAP_ASYNC_LOGIC_2510_25X = MAP_ASYNC + "$$anon$25";

  private static final String MAP_ASYNC_ANON = MAP_ASYNC + "$$anon";

  private static final String PUSH_NEXT = "push-next"; // pushOne or pushNextIfPossible, depending on the Akka version
  private static final String PUSH_ONE = "pushOne";
  private static final String PUSH_ONE_METHOD = PUSH_ONE + "()V";
  private static final String PUSH_NEXT_IF_POSSIBLE = "pushNextIfPossible";

  private static final String BUFFER = "akka/stream/impl/Buffer";
  private static final String DEQUEUE = "dequeue()Ljava/lang/Object;";
  /**
   * The descriptor has no parameters, and its return part is built by Helpers.param from the
   * Holder class name.
   */
  private static final String CNM_DEQUEUE_CONTEXT = "cnmDequeueContext()" + Helpers.param(MAP_ASYNC_HOLDER);
  /**
   * An empty slot array, unlike the {1} the GraphInterpreter redirects use for the connection.
   */
  private static final int[] NO_ALOADS = new int[] {};

  private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
    Map<String, String> strings = new HashMap<>();
    // Versions below AKKA_258_VERSION map to $$anon$23. Versions from AKKA_258_VERSION up to below
    // AKKA_2510_VERSION map to $$anon$24, and all later ones to $$anon$25.
    strings.put(MAP_ASYNC_LOGIC, data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ? MAP_ASYNC_LOGIC_250_257 : (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0 ? MAP_ASYNC_LOGIC_258_259 : MAP_ASYNC_LOGIC_2510_25X));
    // Below AKKA_255_VERSION the plain pushOne()V descriptor is used. Below AKKA_258_VERSION the
    // pushOne name is resolved with getReachablePrivateMethod for the Scala version; otherwise
    // pushNextIfPossible is resolved with getPublicToPrivateMethod.
    strings.put(PUSH_NEXT,
      data.getAkkaVersion().compareTo(AkkaVersions.AKKA_255_VERSION) < 0 ?
        PUSH_ONE_METHOD :
        (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ?
          new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getReachablePrivateMethod(PUSH_ONE) :
          new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getPublicToPrivateMethod(PUSH_NEXT_IF_POSSIBLE))
      );
    return strings;
  }

  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {
    // The map is computed once per call and read twice for the logic class, as the transform
    // target and as insertChainCall's class argument.
    Map<String, String> s = versionedStrings(data);
    return builder
      .transform(MAP_ASYNC_HOLDER,
        Helpers.addMethod(data, CNM_DEQUEUE_CONTEXT)
      )
      .transform(s.get(MAP_ASYNC_LOGIC),
        Helpers.insertChainCall(data,
          s.get(MAP_ASYNC_LOGIC), s.get(PUSH_NEXT),
          BUFFER, DEQUEUE,
          MAP_ASYNC_HOLDER, NO_ALOADS, MAP_ASYNC_HOLDER, CNM_DEQUEUE_CONTEXT
        )
      );
  };

}
