/*
 * Prints the Play WS client lifecycle and request callbacks. Each callback returns its own name,
 * which becomes its context, and later callbacks print the context they receive. clientRequest
 * also adds x-instrumented: yes, which PlayProgram's /hello route echoes.
 */
package cinnamon.agent.play

import akka.actor.ActorSystem
import cinnamon.instrument.play.ws.{ EmptyPlayWSInstrumentation, HttpRequest, HttpResponse, PlayWSInstrumentation }

/** Prints the WS client callbacks and adds a header to each request. */
class RecordingWSInstrumentation extends EmptyPlayWSInstrumentation {
  private def event(name: String, detail: Any): AnyRef = { println(s"event $name $detail"); name }

  override def clientCreated(): AnyRef = event("clientCreated", "")
  override def clientDestroyed(context: AnyRef): Unit = event("clientDestroyed", context)
  override def clientRequest(request: HttpRequest, context: AnyRef): AnyRef = {
    // The header is added to the request object passed in, before the event is printed.
    request.addHeader("x-instrumented", "yes")
    event("clientRequest", s"${request.getMethod} ${request.getUri.getPath} $context")
  }
  override def clientResponse(response: HttpResponse, context: AnyRef): AnyRef =
    // Prints the response code, the simple class name of any exception (or nothing if there is
    // none), and the context, for example for a refused connection.
    event("clientResponse", s"${response.getResponseCode} ${Option(response.getException).map(_.getClass.getSimpleName).getOrElse("")} $context")
  override def clientResponseCompleted(context: AnyRef): Unit = event("clientResponseCompleted", context)
}

object RecordingWSInstrumentation {
  def create(system: ActorSystem): PlayWSInstrumentation = new RecordingWSInstrumentation
}
