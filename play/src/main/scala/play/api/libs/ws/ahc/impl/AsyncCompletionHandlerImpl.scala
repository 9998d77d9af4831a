/*
 * Completes a promise with the client's response or error, wrapping the response in a
 * StandaloneAhcWSResponse. When instrumentation is present, it is told about the response first
 * and told of completion afterwards.
 */
package play.api.libs.ws.ahc.impl

import cinnamon.instrument.play.ws.PlayWSInstrumentation
import play.api.libs.ws.ahc.StandaloneAhcWSResponse
import play.libs.ws.ahc.impl.HttpResponseImpl
import play.shaded.ahc.org.asynchttpclient.{ AsyncCompletionHandler, Response }

import scala.concurrent.Promise

/**
 * A basic AsyncCompletionHandler that redeems a promise when the response is received.
 */
class AsyncCompletionHandlerImpl(result: Promise[StandaloneAhcWSResponse], instrumentation: PlayWSInstrumentation, requestContext: AnyRef) extends AsyncCompletionHandler[Response] {
  override def onCompleted(response: Response): Response = {
    // Stays null when no instrumentation is given.
    var context: AnyRef = null
    if (instrumentation != null) {
      context = instrumentation.clientResponse(new HttpResponseImpl(response), requestContext)
    }
    try {
      result.success(StandaloneAhcWSResponse(response))
    } finally {
      if (instrumentation != null) {
        instrumentation.clientResponseCompleted(context)
      }
    }
    response
  }

  override def onThrowable(t: Throwable): Unit = {
    var context: AnyRef = null
    if (instrumentation != null) {
      context = instrumentation.clientResponse(new HttpResponseImpl(t), requestContext)
    }
    try {
      // failure also throws on an already completed promise.
      result.failure(t)
    } finally {
      if (instrumentation != null) {
        instrumentation.clientResponseCompleted(context)
      }
    }
  }
}
