/*
 * Instruments the Scala WS client in three steps. clientCreated finds the instrumentation through
 * the materializer and keeps its client context. execute asks it for a context for each request
 * and hands both to the completion handler. aroundClose reports the client destroyed after the
 * library's close. With no instrumentation found, cnmInstrumentation stays null and no client or
 * request context is made.
 */
package play.api.libs.ws.ahc

import akka.stream.Materializer
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.play.ws.PlayWSInstrumentation
import play.libs.ws.ahc.common.InstrumentedAhcWSClient
import play.libs.ws.ahc.impl.HttpRequestImpl
import play.shaded.ahc.org.asynchttpclient.{ AsyncHttpClient, Request }

import scala.concurrent.{ Future, Promise }

/**
 * Same-name copy of WS's Scala StandaloneAhcWSClient, the twin of the Java copy: only the named
 * members are copied, so their bodies hold no closures.
 */
class StandaloneAhcWSClient(asyncHttpClient: AsyncHttpClient)(implicit materializer: Materializer) {

  var cnmInstrumentation: PlayWSInstrumentation = _
  var clientContext: AnyRef = _
  @volatile var _closed: Boolean = false

  def clientCreated(asyncHttpClient: AsyncHttpClient, materializer: Materializer): Unit = {
    cnmInstrumentation = InstrumentedAhcWSClient.findInstrumentation(materializer)
    if (cnmInstrumentation != null) {
      clientContext = cnmInstrumentation.clientCreated()
    }
    _closed = false
  }

  def execute(request: Request): Future[StandaloneAhcWSResponse] = {
    val result = Promise[StandaloneAhcWSResponse]()
    val instrumentation = cnmInstrumentation
    val cnmRequest = new HttpRequestImpl(request)
    // Without instrumentation, the handler gets null for both the instrumentation and the request
    // context.
    val requestContext = if (instrumentation != null) instrumentation.clientRequest(cnmRequest, clientContext) else null
    asyncHttpClient.executeRequest(cnmRequest.getRequest, new impl.AsyncCompletionHandlerImpl(result, instrumentation, requestContext))
    result.future
  }

  def aroundClose(): Unit =
    try OriginalMethod.callVoid()
    finally {
      // The flag is tested and set under the lock, so repeated or concurrent closes report
      // clientDestroyed once, even when the library's close throws.
      var callClose = false
      this.synchronized {
        callClose = !_closed
        _closed = true
      }
      if (callClose && cnmInstrumentation != null) cnmInstrumentation.clientDestroyed(clientContext)
    }
}
