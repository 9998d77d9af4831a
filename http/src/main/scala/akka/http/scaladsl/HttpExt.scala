/*
 * Connects the Http extension's server paths to the instrumentation. cnmInitializeInstrumentation
 * creates the instrumentation from a configured list of names and caches in cnmHasInstrumentation
 * whether it exists and is enabled; the hooks that check this flag fall back to plain behaviour
 * until it is true. When enabled, aroundTcpBind adds TcpBindInstrumentation to the connection
 * source, the bind methods put the instrumentation into HttpContext's thread-local for the length
 * of each call, and the handler methods wrap the user's handler with the per-request
 * instrumentation. aroundPrepareAttributes carries each TCP flow's ConnectionAttribute over to the
 * connection's attributes, where the server stages read it.
 */
package akka.http.scaladsl

import akka.actor.{ ActorSystem, ExtendedActorSystem, Extension, ExtensionId }
import akka.event.LoggingAdapter
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.{ Attributes, Materializer }
import akka.stream.scaladsl.{ Flow, Source, Tcp }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation
import com.typesafe.config.Config

import scala.concurrent.Future

/**
 * Same-name copy of Akka HTTP's HttpExt: HttpExtInstrumenter copies these members into it. Only
 * the named members are copied, so their bodies hold no lambdas. Its system is an ActorSystem, the
 * accessor that Akka HTTP 10.0 and 10.1 both have.
 */
class HttpExt(config: Config)(implicit val system: ActorSystem) extends Extension {

  var cnmInstrumentation: AkkaHttpInstrumentation = _
  var cnmHasInstrumentation: Boolean = false

  def cnmInitializeInstrumentation(): Unit = {
    val settings = system.settings.config
    val names =
      // Without the path, create still runs, with an empty list of names.
      if (settings.hasPath(AkkaHttpInstrumentation.CONFIG_PATH)) settings.getStringList(AkkaHttpInstrumentation.CONFIG_PATH)
      else java.util.Collections.emptyList[String]()
    cnmInstrumentation = AkkaHttpInstrumentation.create(names, system)
    // The flag is false when create returns null or a disabled instrumentation, and the hooks
    // below test only the flag, never cnmInstrumentation itself.
    cnmHasInstrumentation = (cnmInstrumentation ne null) && cnmInstrumentation.isEnabled
  }

  def aroundTcpBind(interface: String, port: Int, settings: ServerSettings): Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]] = {
    val source = OriginalMethod.call[Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]]]()
    // via puts the stage after the bind source, so each accepted connection carries a
    // ConnectionAttribute before the server layer is built for it.
    if (cnmHasInstrumentation) source.via(new HttpContext.TcpBindInstrumentation(cnmInstrumentation)) else source
  }

  // bindImpl builds the server layer before it returns, so HttpServerBluePrint sees the swapped instrumentation.
  def aroundBindImpl(interface: String, port: Int, connectionContext: ConnectionContext, settings: ServerSettings,
                     log: LoggingAdapter): Source[AnyRef, Future[AnyRef]] =
    if (!cnmHasInstrumentation) OriginalMethod.call[Source[AnyRef, Future[AnyRef]]]()
    else {
      val previous = HttpContext.swapLocalInstrumentation(cnmInstrumentation)
      // The finally restores the previous thread-local value even when the call throws, so the
      // instrumentation is visible only while this call builds its server layer.
      try OriginalMethod.call[Source[AnyRef, Future[AnyRef]]]()
      finally HttpContext.swapLocalInstrumentation(previous)
    }

  // Akka HTTP before 10.0.11 builds the server layer in bind.
  def aroundBind(interface: String, port: Int, connectionContext: ConnectionContext, settings: ServerSettings,
                 log: LoggingAdapter, fm: Materializer): Source[AnyRef, Future[AnyRef]] =
    if (!cnmHasInstrumentation) OriginalMethod.call[Source[AnyRef, Future[AnyRef]]]()
    else {
      val previous = HttpContext.swapLocalInstrumentation(cnmInstrumentation)
      try OriginalMethod.call[Source[AnyRef, Future[AnyRef]]]()
      finally HttpContext.swapLocalInstrumentation(previous)
    }

  def bindAndHandle(handler: Flow[HttpRequest, HttpResponse, Any], interface: String, port: Int, connectionContext: ConnectionContext,
                    settings: ServerSettings, log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef] =
    if (!cnmHasInstrumentation) originalBindAndHandle(handler, interface, port, connectionContext, settings, log)(fm)
    else {
      val previous = HttpContext.swapLocalInstrumentation(cnmInstrumentation)
      // Only this branch wraps the handler; when the flag is false the handler reaches
      // originalBindAndHandle unwrapped.
      try originalBindAndHandle(HttpContext.addInstrumentationForHttpHandler(handler), interface, port, connectionContext, settings, log)(fm)
      finally HttpContext.swapLocalInstrumentation(previous)
    }

  def originalBindAndHandle(handler: Flow[HttpRequest, HttpResponse, Any], interface: String, port: Int, connectionContext: ConnectionContext,
                            settings: ServerSettings, log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef] = null

  // The original hands HTTP/1 connections to bindAndHandle, whose replacement instruments the handler flow.
  def bindAndHandleAsync(handler: HttpRequest => Future[HttpResponse], interface: String, port: Int, connectionContext: ConnectionContext,
                         settings: ServerSettings, parallelism: Int, log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef] =
    if (!cnmHasInstrumentation) originalBindAndHandleAsync(handler, interface, port, connectionContext, settings, parallelism, log)(fm)
    else {
      val previous = HttpContext.swapLocalInstrumentation(cnmInstrumentation)
      try originalBindAndHandleAsync(handler, interface, port, connectionContext, settings, parallelism, log)(fm)
      finally HttpContext.swapLocalInstrumentation(previous)
    }

  def originalBindAndHandleAsync(handler: HttpRequest => Future[HttpResponse], interface: String, port: Int, connectionContext: ConnectionContext,
                                 settings: ServerSettings, parallelism: Int, log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef] = null
}

/**
 * Same-name copy of Akka HTTP's Http object and its IncomingConnection.
 */
object Http extends ExtensionId[HttpExt] {

  override def createExtension(system: ExtendedActorSystem): HttpExt = new HttpExt(system.settings.config)(system)

  override def apply(system: ActorSystem): HttpExt = super.apply(system)

  def aroundPrepareAttributes(settings: ServerSettings, incoming: Tcp.IncomingConnection): Attributes =
    // If transferConnectionAttribute fails it returns Attributes.none, so the result is then just
    // the attributes that OriginalMethod.call returned.
    OriginalMethod.call[Attributes]().and(HttpContext.transferConnectionAttribute(incoming.flow))

  class IncomingConnection {

    def handleWith[Mat](handler: Flow[HttpRequest, HttpResponse, Mat])(implicit fm: Materializer): Mat =
      // Unlike the bind hooks, this wraps without checking any flag; requests with no
      // InstrumentationAndContext pass through with only the current request cleared.
      originalHandleWith(HttpContext.addInstrumentationForHttpHandler(handler))(fm)

    def originalHandleWith[Mat](handler: Flow[HttpRequest, HttpResponse, Mat])(implicit fm: Materializer): Mat =
      null.asInstanceOf[Mat]

    def handleWithAsyncHandler(handler: HttpRequest => Future[HttpResponse], parallelism: Int)(implicit fm: Materializer): Unit =
      // mapAsync calls the wrapped function once per request and keeps at most parallelism of
      // their futures pending at a time.
      originalHandleWith(Flow[HttpRequest].mapAsync(parallelism)(HttpContext.addInstrumentationForHttpHandler(handler, fm)))(fm)
  }
}
