package play.core.server

import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.stream.scaladsl.Source
import akka.util.ByteString
import play.api.Application
import play.api.mvc.{ Handler, RequestHeader }
import play.api.routing.Router

import scala.concurrent.Future
import scala.util.Try

/**
 * Same-name copy of Play's AkkaHttpServer: AkkaHttpServerInstrumenter keeps the library's
 * executeHandler as executeHandler$$original and puts this one in its place, which names the
 * request's server endpoint after the route that handles it while the library's method runs.
 */
class AkkaHttpServer {

  private def executeHandler(tryApp: Try[Application], request: HttpRequest, taggedRequestHeader: RequestHeader,
                             requestBodySource: Either[ByteString, Source[ByteString, _]], handler: Handler): Future[HttpResponse] = {
    val handlerDef = taggedRequestHeader.attrs.get(Router.Attrs.HandlerDef)
    if (handlerDef.isDefined) HttpContext.setServerEndpointName(handlerDef.get.cnmEndpointName)
    // The name is this request's alone: Play may make the response on other threads, so it does
    // not stay on this one for a later request.
    try executeHandler$$original(tryApp, request, taggedRequestHeader, requestBodySource, handler)
    finally HttpContext.clearServerEndpointName()
  }

  private def executeHandler$$original(tryApp: Try[Application], request: HttpRequest, taggedRequestHeader: RequestHeader,
                                       requestBodySource: Either[ByteString, Source[ByteString, _]], handler: Handler): Future[HttpResponse] = null
}
