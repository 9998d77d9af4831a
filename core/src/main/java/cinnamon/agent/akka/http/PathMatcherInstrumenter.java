package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Maps the routing DSL's path directives to endpoint names: rawPathPrefix, which path, pathPrefix
 * and pathSuffix go through, gets a matcher that reports the path template it matches when the
 * instrumentation enables path directive mapping.
 */
public class PathMatcherInstrumenter {

  private static final String PATH_DIRECTIVES = "akka/http/scaladsl/server/directives/PathDirectives";
  private static final String INSTRUMENTED_PATH_MATCHER = "akka/http/scaladsl/server/directives/InstrumentedPathMatcher";
  private static final String METHOD_RAW_PATH_PREFIX = "rawPathPrefix(Lakka/http/scaladsl/server/PathMatcher;)Lakka/http/scaladsl/server/Directive;";

  public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
      .transform(PATH_DIRECTIVES,
          Helpers.addClass(data, INSTRUMENTED_PATH_MATCHER, "akka/http/scaladsl/server/PathMatcher")
              .andThen(new MethodWrappingTransformer(data, PATH_DIRECTIVES).wrap(METHOD_RAW_PATH_PREFIX)));
}
