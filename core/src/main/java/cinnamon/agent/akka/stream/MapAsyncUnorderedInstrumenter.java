/*
 * Chooses the MapAsyncUnordered anonymous logic class that matches the Akka version and registers
 * one transform on it. The transform passes the $$anon$1 class name, Helpers.APPEND_ORIGINAL, and
 * the futureCompleted method name to Helpers.replaceMethodAndKeepOriginal. That method name is
 * resolved for the Scala version through getPublicToPrivateMethod.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncUnorderedInstrumenter {
  private static final String MAP_ASYNC_UNORDERED = "akka/stream/impl/fusing/MapAsyncUnordered";

  private static final String MAP_ASYNC_UNORDERED_LOGIC = "map-async-unordered-logic";
  /**
   * These indices run one higher than the matching MapAsync ones: $$anon$24, 25 and 26 instead of
   * 23, 24 and 25.
   */
  private static final String MAP_ASYNC_UNORDERED_LOGIC_250_257 = MAP_ASYNC_UNORDERED + "$$anon$24";
  private static final String MAP_ASYNC_UNORDERED_LOGIC_258_259 = MAP_ASYNC_UNORDERED + "$$anon$25";
  private static final String MAP_ASYNC_UNORDERED_LOGIC_2510_25X = MAP_ASYNC_UNORDERED + "$$anon$26";

  /**
   * The same name, $$anon$1, is passed for every Akka version; only the transformed target class
   * changes.
   */
  private static final String MAP_ASYNC_UNORDERED_LOGIC_SOURCE = MAP_ASYNC_UNORDERED + "$$anon$1";

  private static final String MAP_ASYNC_UNORDERED_ANON = MAP_ASYNC_UNORDERED + "$$anon";

  private static final String FUTURE_COMPLETED = "futureCompleted";
  /**
   * The argument and result parts are given separately, which together describe a method taking a
   * scala.util.Try and returning void.
   */
  private static final String FUTURE_COMPLETED_ARGS = "Lscala/util/Try;";
  private static final String FUTURE_COMPLETED_RESULT = "V";

  private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
    Map<String, String> strings = new HashMap<>();
    // Uses the same thresholds as MapAsync: below AKKA_258_VERSION gives $$anon$24, below
    // AKKA_2510_VERSION gives $$anon$25, and anything later gives $$anon$26.
    strings.put(MAP_ASYNC_UNORDERED_LOGIC, data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ? MAP_ASYNC_UNORDERED_LOGIC_250_257 : (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0 ? MAP_ASYNC_UNORDERED_LOGIC_258_259 : MAP_ASYNC_UNORDERED_LOGIC_2510_25X));
    return strings;
  }

  /**
   * versionedStrings runs each time the lambda runs, so the class choice always follows the data
   * passed in.
   */
  public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
    .transform(
      versionedStrings(data).get(MAP_ASYNC_UNORDERED_LOGIC),
      Helpers.replaceMethodAndKeepOriginal(data,
        MAP_ASYNC_UNORDERED_LOGIC_SOURCE, Helpers.APPEND_ORIGINAL, new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_UNORDERED_ANON)
          .getPublicToPrivateMethod(FUTURE_COMPLETED, FUTURE_COMPLETED_ARGS, FUTURE_COMPLETED_RESULT)
      )
    );
}
