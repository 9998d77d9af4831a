package akka.http.impl.engine.server

import akka.NotUsed
import akka.event.LoggingAdapter
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.TLSProtocol.{ SslTlsInbound, SslTlsOutbound }
import akka.stream.scaladsl.BidiFlow
import cinnamon.agent.api.OriginalMethod

/**
 * Same-name copy of Akka HTTP's HttpServerBluePrint: HttpServerBluePrintInstrumenter wraps apply
 * with aroundApply, which puts the request/response instrumentation on top of the server layer.
 */
object HttpServerBluePrint {
  def aroundApply(settings: ServerSettings, log: LoggingAdapter, isSecureConnection: Boolean): BidiFlow[HttpResponse, SslTlsOutbound, SslTlsInbound, HttpRequest, NotUsed] = {
    val layer = OriginalMethod.call[BidiFlow[HttpResponse, SslTlsOutbound, SslTlsInbound, HttpRequest, NotUsed]]()
    val instrumentation = HttpContext.localInstrumentation
    if ((instrumentation ne null) && instrumentation.isEnabled) HttpContext.serverInstrumentationBidiFlow(settings, instrumentation).atop(layer)
    else layer
  }
}
