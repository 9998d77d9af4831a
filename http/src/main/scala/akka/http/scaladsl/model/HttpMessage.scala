package akka.http.scaladsl.model

import akka.http.instrument.HttpContext
import cinnamon.agent.api.OriginalMethod

import scala.collection.immutable

/**
 * Same-name copies of Akka HTTP's HttpMessage, HttpRequest and HttpResponse: HttpMessageInstrumenter
 * copies the context members into them. HttpContext compiles against these copies, which also
 * declare the library members that it calls.
 */
trait HttpMessage {
  def context: AnyRef
  def setContext(context: AnyRef): Unit
}

final class HttpRequest(val method: HttpMethod, val uri: Uri, val headers: immutable.Seq[HttpHeader], val entity: RequestEntity,
                        val protocol: HttpProtocol) extends HttpMessage {
  private var _context: AnyRef = _
  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context

  def copy(method: HttpMethod = method, uri: Uri = uri, headers: immutable.Seq[HttpHeader] = headers, entity: RequestEntity = entity,
           protocol: HttpProtocol = protocol): HttpRequest = new HttpRequest(method, uri, headers, entity, protocol)

  // Every withX method goes through copy, which keeps the context.
  def aroundCopy(method: HttpMethod, uri: Uri, headers: immutable.Seq[HttpHeader], entity: RequestEntity, protocol: HttpProtocol): HttpRequest = {
    val request = OriginalMethod.call[HttpRequest]()
    request.setContext(_context)
    request
  }
}

final class HttpResponse(val status: StatusCode, val headers: immutable.Seq[HttpHeader], val entity: ResponseEntity,
                         val protocol: HttpProtocol) extends HttpMessage {
  private var _context: AnyRef = _
  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context

  def aroundCopy(status: StatusCode, headers: immutable.Seq[HttpHeader], entity: ResponseEntity, protocol: HttpProtocol): HttpResponse = {
    val response = OriginalMethod.call[HttpResponse]()
    response.setContext(_context)
    response
  }

  // The endpoint name set on this thread goes to the request handled here; a response made where no
  // request is handled, as in an asynchronous route, carries it instead. It is taken once.
  def addMonitoringContext(status: StatusCode, headers: immutable.Seq[HttpHeader], entity: ResponseEntity, protocol: HttpProtocol): Unit = {
    val name = HttpContext.serverEndpointName
    if (name.length > 0) {
      if (HttpContext.currentHttpRequest eq null) _context = name
      HttpContext.clearServerEndpointName()
    }
  }
}

object HttpResponse {
  def apply(status: StatusCode = StatusCodes.OK, headers: immutable.Seq[HttpHeader] = Nil, entity: ResponseEntity = HttpEntity.Empty,
            protocol: HttpProtocol = HttpProtocols.`HTTP/1.1`): HttpResponse = new HttpResponse(status, headers, entity, protocol)
}
