/*
 * Hooks a client's requests into the instrumentation on their way into a host connection pool.
 * aroundApply looks the instrumentation up through the Http extension and, when it is present and
 * enabled, opens a request context, carries it to apply on a copy of the request as an
 * InstrumentationAndContext, and reports the response through HttpContextClientResponse once the
 * future completes. PoolInterfaceActor keeps the instrumentation and pool context that
 * cnmInitializeContext sets, and aroundDispatchRequest reads each request's context to report its
 * dispatch and possibly replace it. Until cnmInitializeContext has found enabled instrumentation,
 * dispatch and pool stop report nothing.
 */
package akka.http.impl.engine.client

import akka.actor.{ Actor, ActorRef }
import akka.dispatch.ExecutionContexts
import akka.http.impl.settings.HostConnectionPoolSetup
import akka.http.instrument.{ HttpContext, HttpContextClientResponse }
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.stream.{ ActorMaterializer, Materializer }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.concurrent.{ Future, Promise }

/**
 * Same-name copy of Akka HTTP's PoolGateway: PoolGatewayInstrumenter wraps apply, where a client
 * request enters its host connection pool.
 */
final class PoolGateway(gatewayRef: ActorRef, val hcps: HostConnectionPoolSetup)(implicit fm: Materializer) {

  def apply(request: HttpRequest): Future[HttpResponse] = null

  def aroundApply(request: HttpRequest): Future[HttpResponse] = {
    // Only an ActorMaterializer gives access to an actor system here, so with any other
    // materializer the request goes straight to apply and nothing is reported.
    val instrumentation = fm match {
      case materializer: ActorMaterializer => Http(materializer.system).cnmInstrumentation
      case _                               => null
    }
    if ((instrumentation eq null) || !instrumentation.isEnabled) apply(request)
    else {
      val requestContext = instrumentation.clientRequest(request, HttpContext.requestName)
      val instrumented = request.copy()
      instrumented.setContext(new HttpContext.InstrumentationAndContext(instrumentation, requestContext))
      val response = apply(instrumented)
      // The callback runs on whichever thread completes the future, and it reports with the
      // caller's request rather than the copy that went to apply.
      response.onComplete(new HttpContextClientResponse(instrumentation, request, requestContext))(ExecutionContexts.sameThreadExecutionContext)
      response
    }
  }
}

/**
 * Same-name copy of Akka HTTP's PoolInterfaceActor (Akka HTTP 10.1.9 and earlier):
 * PoolInterfaceActorInstrumenter adds the pool's context, reports the pool's start and stop and
 * lets the instrumentation see and modify each request that the pool dispatches.
 */
class PoolInterfaceActor(gateway: PoolGateway)(implicit fm: Materializer) extends Actor {
  import PoolInterfaceActor.PoolRequest

  var cnmInstrumentation: AkkaHttpInstrumentation = _
  var cnmPoolContext: AnyRef = _

  def cnmInitializeContext(gateway: PoolGateway): Unit = {
    val instrumentation = Http(context.system).cnmInstrumentation
    if ((instrumentation ne null) && instrumentation.isEnabled) {
      val settings = gateway.hcps.setup.settings
      cnmInstrumentation = instrumentation
      cnmPoolContext = instrumentation.clientPoolStarted(gateway.hcps.host, gateway.hcps.port, settings.toString, settings.maxConnections)
    }
  }

  def cnmPoolStopped(): Unit =
    if (cnmInstrumentation ne null) cnmInstrumentation.clientPoolStopped(cnmPoolContext)

  def dispatchRequest(pr: PoolRequest): Unit = ()

  def aroundDispatchRequest(pr: PoolRequest): Unit = pr.request.context match {
    case context: HttpContext.InstrumentationAndContext if cnmInstrumentation ne null =>
      val dispatched = context.instrumentation.clientRequestDispatched(pr.request, context.context, cnmPoolContext)
      val modified = context.instrumentation.clientModifyRequest(pr.request, dispatched)
      // A null from clientModifyRequest keeps the PoolRequest as it is; otherwise only the request
      // is replaced, so the same responsePromise still completes the caller's future.
      dispatchRequest(if (modified eq null) pr else pr.copy(request = modified))
    case _ => dispatchRequest(pr)
  }

  def receive: Receive = Actor.emptyBehavior
}

object PoolInterfaceActor {
  final case class PoolRequest(request: HttpRequest, responsePromise: Promise[HttpResponse])
}
