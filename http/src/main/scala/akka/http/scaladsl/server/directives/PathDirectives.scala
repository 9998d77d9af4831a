package akka.http.scaladsl.server.directives

import akka.http.scaladsl.server.{ Directive, PathMatcher }

/**
 * Same-name copy of Akka HTTP's PathDirectives: PathMatcherInstrumenter wraps rawPathPrefix, which
 * path, pathPrefix and pathSuffix all go through, so that its matcher reports the path template.
 */
trait PathDirectives {
  def rawPathPrefix[L](pm: PathMatcher[L]): Directive[L] = null

  def aroundRawPathPrefix[L](pm: PathMatcher[L]): Directive[L] = rawPathPrefix(new InstrumentedPathMatcher(pm))
}
