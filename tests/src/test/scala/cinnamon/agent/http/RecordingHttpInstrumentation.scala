/*
 * Prints every Akka HTTP client and server callback through event. event returns the callback
 * name, which becomes that callback's context, and later callbacks print the contexts they
 * receive. It changes traffic in two places: clientModifyRequest adds x-instrumented: yes to each
 * outgoing request, and serverResponse substitutes a response for the endpoint named "replace".
 * Path directive mapping is turned on, so endpoint names can come from path directives.
 */
package cinnamon.agent.http

import java.net.InetSocketAddress

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse, StatusCodes }
import akka.http.scaladsl.model.headers.RawHeader
import cinnamon.instrument.akka.http.{ AkkaHttpInstrumentation, EmptyAkkaHttpInstrumentation }

import scala.util.Try

/**
 * Prints the Akka HTTP callbacks, maps path directives to endpoint names, adds a header to each
 * client request and replaces the response of the endpoint named "replace".
 */
class RecordingHttpInstrumentation extends EmptyAkkaHttpInstrumentation {
  /**
   * The returned name is this callback's context. For example, clientRequestDispatched then prints
   * "clientRequest clientPoolStarted".
   */
  private def event(name: String, detail: Any): AnyRef = { println(s"event $name $detail"); name }

  override def isPathDirectiveMappingEnabled: Boolean = true

  override def clientPoolStarted(host: String, port: Int, settings: String, concurrency: Int): AnyRef = event("clientPoolStarted", host)
  override def clientPoolStopped(context: AnyRef): Unit = event("clientPoolStopped", context)
  override def clientRequest(request: HttpRequest, prefix: String): AnyRef = event("clientRequest", s"${request.uri.path} $prefix")
  override def clientRequestDispatched(request: HttpRequest, requestContext: AnyRef, poolContext: AnyRef): AnyRef =
    event("clientRequestDispatched", s"$requestContext $poolContext")
  override def clientModifyRequest(request: HttpRequest, context: AnyRef): HttpRequest = {
    event("clientModifyRequest", context)
    // The request with the added header is returned. HttpProgram's /users route echoes this header
    // back as Some(yes).
    request.addHeader(RawHeader("x-instrumented", "yes"))
  }
  override def clientResponse(request: HttpRequest, response: Try[HttpResponse], context: AnyRef): AnyRef =
    // response is a Try, so the printed text is Success(200) or Failure(<exception>).
    event("clientResponse", s"${response.map(_.status.intValue)} $context")
  override def clientResponseCompleted(context: AnyRef): Unit = event("clientResponseCompleted", context)

  override def serverBound(local: InetSocketAddress): AnyRef = event("serverBound", local.getAddress.getHostAddress)
  override def serverUnbound(local: InetSocketAddress, context: AnyRef): Unit = event("serverUnbound", context)
  override def serverConnectionStarted(local: InetSocketAddress, remote: InetSocketAddress, context: AnyRef): AnyRef =
    event("serverConnectionStarted", context)
  override def serverConnectionEnded(local: InetSocketAddress, remote: InetSocketAddress, context: AnyRef): Unit =
    event("serverConnectionEnded", context)
  override def serverRequest(request: HttpRequest, context: AnyRef): AnyRef = event("serverRequest", s"${request.uri.path} $context")
  override def serverRequestSuspended(request: HttpRequest, context: AnyRef): AnyRef = event("serverRequestSuspended", context)
  override def serverRequestResumed(request: HttpRequest, context: AnyRef): AnyRef = event("serverRequestResumed", context)
  override def serverResponse(response: HttpResponse, endpoint: String, requestContext: AnyRef, responseContext: AnyRef): HttpResponse = {
    event("serverResponse", s"${response.status.intValue} $endpoint $requestContext $responseContext")
    // Only the endpoint "replace" gets a 202 "replaced" response here; every other endpoint gets
    // null.
    if (endpoint == "replace") HttpResponse(StatusCodes.Accepted, entity = "replaced") else null
  }
  override def serverRequestCompleted(request: HttpRequest, context: AnyRef): Unit = event("serverRequestCompleted", context)
}

object RecordingHttpInstrumentation {
  /**
   * Each call builds a new instance; the system argument is not read.
   */
  def create(system: ActorSystem): AkkaHttpInstrumentation = new RecordingHttpInstrumentation
}
