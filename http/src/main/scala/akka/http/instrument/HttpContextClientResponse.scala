package akka.http.instrument

import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.util.Try

/**
 * Reports a client request's response, or its failure, when the future that PoolGateway returns
 * completes.
 */
final class HttpContextClientResponse(instrumentation: AkkaHttpInstrumentation, request: HttpRequest, context: AnyRef)
  extends (Try[HttpResponse] => Unit) {

  def apply(response: Try[HttpResponse]): Unit =
    instrumentation.clientResponseCompleted(instrumentation.clientResponse(request, response, context))
}
