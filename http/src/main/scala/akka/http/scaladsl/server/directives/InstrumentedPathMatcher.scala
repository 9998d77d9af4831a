package akka.http.scaladsl.server.directives

import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.Uri.Path
import akka.http.scaladsl.server.PathMatcher

/**
 * Matches as the wrapped matcher does and, when the instrumentation maps path directives, appends
 * what it matched to the request's path template, each extracted segment as "*", and makes the
 * template the server endpoint name: path("users" / IntNumber) gives "/users/" followed by "*".
 */
final class InstrumentedPathMatcher[L](matcher: PathMatcher[L]) extends PathMatcher[L]()(matcher.ev) {

  def apply(path: Path): PathMatcher.Matching[L] = {
    val matching = matcher(path)
    val instrumentation = HttpContext.localInstrumentation
    val request = HttpContext.currentHttpRequest
    matching match {
      case PathMatcher.Matched(rest, extractions) if (instrumentation ne null) && (request ne null) && instrumentation.isPathDirectiveMappingEnabled =>
        val state = HttpContext.pathMatcherState
        // Matching the whole path starts a new template; an inner directive continues where the outer one stopped.
        if (path == request.uri.path) state.reset(path)
        if (state.rest == path) {
          val matched = path.toString
          var values = extractions match {
            case product: Product => product.productIterator.map(_.toString).toList
            case _                => Nil
          }
          val segments = matched.substring(0, matched.length - rest.toString.length).split("/", -1)
          for (i <- segments.indices) {
            if (i > 0) state.append('/')
            if (values.nonEmpty && segments(i).nonEmpty && values.head == segments(i)) {
              state.append('*')
              values = values.tail
            } else state.append(segments(i))
          }
          state.rest = rest
          HttpContext.setServerEndpointName(state.getString)
        }
      case _ =>
    }
    matching
  }
}
