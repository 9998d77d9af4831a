/*
 * Connects Akka HTTP server streams to an AkkaHttpInstrumentation instance and carries per-request
 * instrumentation state between stages and threads. TcpBindInstrumentation reports the bind and
 * each accepted connection, and tags each connection flow with a ConnectionAttribute.
 * ServerRequestResponseInstrumentation reads that attribute and stamps every request with an
 * InstrumentationAndContext. UserRequestResponseInstrumentation, or the function form of
 * addInstrumentationForHttpHandler, unwraps that context around the user handler and reports
 * request, suspend, resume, response and completion events. Thread-locals hold the active
 * instrumentation, the current request, endpoint and request names, and a reusable path-matching
 * buffer for code running on the same thread.
 */
package akka.http.instrument

import java.net.InetSocketAddress
import java.lang.reflect.Method

import akka.{ NotUsed, Version }
import akka.stream._
import akka.stream.scaladsl._
import akka.stream.stage._
import akka.http.scaladsl.settings.ServerSettings
import akka.http.scaladsl.model._
import akka.http.scaladsl.util.FastFuture.EnhancedFuture
import akka.util.ByteString
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.concurrent.Future
import scala.util.control.NonFatal

object HttpContext {

  /**
   * Holds the instrumentation active on the current thread; it is null until some caller sets it.
   */
  private val _localInstrumentation: ThreadLocal[AkkaHttpInstrumentation] =
    new ThreadLocal[AkkaHttpInstrumentation]()

  def localInstrumentation: AkkaHttpInstrumentation =
    _localInstrumentation.get()

  /**
   * Returns the previous value so the caller can put it back afterwards, as the function-based
   * handler wrapper does in its finally block.
   */
  def swapLocalInstrumentation(instrumentation: AkkaHttpInstrumentation): AkkaHttpInstrumentation = {
    val prev = _localInstrumentation.get()
    _localInstrumentation.set(instrumentation)
    prev
  }

  /**
   * Trace context that transports the instrumentation instance together with some context
   * instance with information about the current request from the northbound to the southbound
   * flow.
   */
  class InstrumentationAndContext(
    val instrumentation: AkkaHttpInstrumentation,
    val context:         AnyRef) {}

  /**
   * Stage that initializes connection instrumentation for incoming connections.
   */
  class TcpBindInstrumentation(cnmInstrumentation: AkkaHttpInstrumentation)
    extends GraphStage[FlowShape[Tcp.IncomingConnection, Tcp.IncomingConnection]] {

    private val in = Inlet[Tcp.IncomingConnection]("connection.in")
    private val out = Outlet[Tcp.IncomingConnection]("connection.out")

    override def initialAttributes: Attributes =
      Attributes.name("TcpBindInstrumentation")

    override def shape = FlowShape.of(in, out)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) with InHandler with OutHandler {

      // Both fields stay null until the first connection arrives. The first connection's local
      // address is used for the single serverBound call, and postStop reports serverUnbound only
      // if a connection was ever seen.
      private var serverContext: AnyRef = _
      private var serverAddress: InetSocketAddress = _

      override def postStop(): Unit = {
        if (serverAddress != null) {
          cnmInstrumentation.serverUnbound(serverAddress, serverContext)
        }
      }

      override def onPush(): Unit = {
        val incoming = grab(in)
        if (serverContext == null) {
          serverAddress = incoming.localAddress
          serverContext = cnmInstrumentation.serverBound(incoming.localAddress)
        }
        // Called once per accepted connection; the returned context becomes the connection context
        // that later request stages receive.
        val connectionContext = cnmInstrumentation.serverConnectionStarted(incoming.localAddress, incoming.remoteAddress, serverContext)
        // The attribute is attached to the connection's flow so that stages materialized inside it
        // can read the addresses and context through inheritedAttributes.
        val newFlow = incoming.flow.addAttributes(connectionAttribute(incoming.localAddress, incoming.remoteAddress, connectionContext))
        push(out, incoming.copy(flow = newFlow))
      }

      override def onPull(): Unit = pull(in)

      setHandlers(in, out, this)
    }
  }

  /**
   * The request direction goes through in1/out1 and responses pass through in0/out0 unchanged;
   * each request leaves carrying the connection context.
   */
  def serverInstrumentationBidiFlow(
    settings:           ServerSettings,
    cnmInstrumentation: AkkaHttpInstrumentation): BidiFlow[HttpResponse, HttpResponse, HttpRequest, HttpRequest, NotUsed] =
    BidiFlow.fromGraph(new ServerRequestResponseInstrumentation(settings, cnmInstrumentation))

  /**
   * Stage that attaches the instrumentation and the connection context to each request
   * and reports the end of the connection when it stops.
   */
  class ServerRequestResponseInstrumentation(
    settings:           ServerSettings,
    cnmInstrumentation: AkkaHttpInstrumentation)
    extends GraphStage[BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest]] {

    private val in0 = Inlet[HttpResponse]("in0")
    private val out0 = Outlet[HttpResponse]("out0")
    private val in1 = Inlet[HttpRequest]("in1")
    private val out1 = Outlet[HttpRequest]("out1")

    override def initialAttributes: Attributes =
      Attributes.name("ServerRequestResponseInstrumentation")

    override def shape: BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest] = BidiShape(in0, out0, in1, out1)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
      new GraphStageLogic(shape) {
        // Without a ConnectionAttribute, the fallback has null addresses and EMPTY_CONTEXT, and
        // postStop still reports the connection end with those values.
        val connection: ConnectionAttribute = inheritedAttributes.get[ConnectionAttribute].getOrElse(EmptyConnectionAttribute)

        override def postStop(): Unit =
          cnmInstrumentation.serverConnectionEnded(connection.localAddress, connection.remoteAddress, connection.context)

        setHandler(in1, new InHandler {
          override def onPush(): Unit = {
            val req = grab(in1)
            // The context is set on the result of copy() rather than on the grabbed request.
            val newReq = req.copy()
            newReq.setContext(new InstrumentationAndContext(cnmInstrumentation, connection.context))
            push(out1, newReq)
          }
        })
        setHandler(out1, new OutHandler {
          override def onPull(): Unit =
            pull(in1)
        })
        setHandler(in0, new InHandler {
          override def onPush(): Unit = {
            val response = grab(in0)
            push(out0, response)
          }
        })
        setHandler(out0, new OutHandler {
          override def onPull(): Unit =
            pull(in0)
        })
      }
  }

  /**
   * Wraps the user's handler flow.
   * Uses context that is applied by the server request/response instrumentation
   * to report the request and response events.
   */
  class UserRequestResponseInstrumentation
    extends GraphStage[BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest]] {

    private val in0 = Inlet[HttpResponse]("in0")
    private val out0 = Outlet[HttpResponse]("out0")
    private val in1 = Inlet[HttpRequest]("in1")
    private val out1 = Outlet[HttpRequest]("out1")

    override def initialAttributes: Attributes =
      Attributes.name("UserRequestResponseInstrumentation")

    override def shape: BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest] = BidiShape(in0, out0, in1, out1)

    override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
      new GraphStageLogic(shape) {
        // These fields track the one request currently inside the user handler and are reset to
        // null after its response is pushed.
        var suspendedContext: AnyRef = _
        var request: HttpRequest = _
        var instrumentation: AkkaHttpInstrumentation = _
        private val connection: ConnectionAttribute = inheritedAttributes.get[ConnectionAttribute].getOrElse(EmptyConnectionAttribute)

        setHandler(in1, new InHandler {
          override def onPush(): Unit = {
            val req = grab(in1)
            // Only requests stamped by ServerRequestResponseInstrumentation are reported. The
            // wrapper context is set to null so that setCurrentHttpRequestEndpointName, which
            // writes only over a null or String context, can later store the endpoint name on the
            // request.
            val requestContext = req.context match {
              case ctx: InstrumentationAndContext =>
                request = req
                instrumentation = ctx.instrumentation
                swapLocalInstrumentation(instrumentation)
                req.setContext(null)
                setCurrentHttpRequest(req)
                instrumentation.serverRequest(req, ctx.context)
              case _ =>
                clearCurrentHttpRequest()
                AkkaHttpInstrumentation.EMPTY_CONTEXT
            }
            push(out1, req)
            // Suspension is reported after the request has been handed downstream to the user
            // handler.
            if (instrumentation ne null) {
              suspendedContext = instrumentation.serverRequestSuspended(req, requestContext)
            }
          }
        })
        setHandler(out1, new OutHandler {
          override def onPull(): Unit =
            pull(in1)
        })
        setHandler(in0, new InHandler {
          override def onPush(): Unit = {
            val response = grab(in0)
            clearCurrentHttpRequest()
            if (instrumentation ne null) {
              val resumedContext = instrumentation.serverRequestResumed(request, suspendedContext)
              // The endpoint name comes from the response's String context, falling back to the
              // request's. A null result from serverResponse means the original response is
              // pushed.
              val newResponse = instrumentation.serverResponse(response, getEndpointName(response, request), suspendedContext, resumedContext)
              push(out0, newResponse match {
                case null => response
                case _    => newResponse
              })
              instrumentation.serverRequestCompleted(request, resumedContext)
              instrumentation = null
              request = null
              suspendedContext = null
            } else push(out0, response)
          }

          // The failed response is never emitted. A status is chosen only to report the outcome:
          // entity stream errors map to 400, size errors to 413, and other non-fatal errors to
          // 500. The endpoint name then comes from the request alone.
          override def onUpstreamFailure(ex: Throwable): Unit = {
            clearCurrentHttpRequest()
            if (instrumentation ne null) {
              val resumedContext = instrumentation.serverRequestResumed(request, suspendedContext)
              val emptyResponse = ex match {
                case _: EntityStreamException     => HttpResponse(StatusCodes.BadRequest)
                case _: EntityStreamSizeException => HttpResponse(StatusCodes.RequestEntityTooLarge)
                case NonFatal(_)                  => HttpResponse(StatusCodes.InternalServerError)
              }
              instrumentation.serverResponse(emptyResponse, getEndpointName(null, request), suspendedContext, resumedContext)
              instrumentation.serverRequestCompleted(request, resumedContext)
            }
            super.onUpstreamFailure(ex)
          }
        })
        setHandler(out0, new OutHandler {
          override def onPull(): Unit =
            pull(in0)
        })
      }
  }

  /**
   * Holds the request being handled on this thread so that code running inside the handler can
   * attach an endpoint name to it.
   */
  private val _currentHttpRequest = new ThreadLocal[HttpRequest]() {
    override def initialValue(): HttpRequest = null
  }
  def currentHttpRequest: HttpRequest = {
    _currentHttpRequest.get()
  }
  def clearCurrentHttpRequest(): Unit =
    _currentHttpRequest.set(null)
  def setCurrentHttpRequest(request: HttpRequest): Unit =
    _currentHttpRequest.set(request)
  /**
   * A context of any other type is left alone. For example, a request whose context is still an
   * InstrumentationAndContext keeps it, while one with a null context or the String "a" gets the
   * new name.
   */
  def setCurrentHttpRequestEndpointName(name: String): Unit = {
    currentHttpRequest match {
      case null => // Do nothing
      case req => req.context match {
        case null      => req.setContext(name)
        case _: String => req.setContext(name)
        case _         =>
      }
    }
  }

  /**
   * A non-empty String context on the response wins over the request's. For example, with the
   * response context "users" and the request context "orders", the result is "users". If the
   * response has no String context, the result is "orders". If neither has one, the result is "".
   */
  def getEndpointName(response: HttpResponse, request: HttpRequest): String = {
    val resName = response match {
      case null => ""
      case r: HttpResponse => r.context match {
        case name: String => name
        case _            => ""
      }
    }
    if (resName.length() > 0) {
      resName
    } else request match {
      case null => ""
      case req => req.context match {
        case name: String => name
        case _            => ""
      }
    }
  }

  /**
   * Reversing turns the Response/Request BidiFlow into Request/Response, so joining the handler
   * yields a request-to-response flow. Keep.right keeps the handler's materialized value.
   */
  def addInstrumentationForHttpHandler[Mat](handler: Flow[HttpRequest, HttpResponse, Mat]): Flow[HttpRequest, HttpResponse, Mat] =
    BidiFlow.fromGraph(new UserRequestResponseInstrumentation).reversed
      .joinMat(handler)(Keep.right)

  def addInstrumentationForHttpHandler(handler: HttpRequest => Future[HttpResponse], fm: Materializer): HttpRequest => Future[HttpResponse] =
    request => {
      // The finally block runs as soon as the handler returns its future, not when the future
      // completes. The thread-locals are therefore restored on the calling thread immediately, and
      // the map callback runs on fm.executionContext without them.
      val oldInstrumentation = localInstrumentation
      var instrumentation: AkkaHttpInstrumentation = null
      try {
        val requestContext = request.context match {
          case ctx: InstrumentationAndContext =>
            instrumentation = ctx.instrumentation
            swapLocalInstrumentation(instrumentation)
            request.setContext(null)
            setCurrentHttpRequest(request)
            instrumentation.serverRequest(request, ctx.context)
          case _ =>
            clearCurrentHttpRequest()
            AkkaHttpInstrumentation.EMPTY_CONTEXT
        }
        val futureResponse = handler(request)
        val suspendedContext =
          // When the request was not stamped, no events are reported and the response passes
          // through unmodified.
          if (instrumentation ne null) instrumentation.serverRequestSuspended(request, requestContext)
          else AkkaHttpInstrumentation.EMPTY_CONTEXT
        futureResponse.fast.map { response =>
          if (instrumentation ne null) {
            val resumedContext = instrumentation.serverRequestResumed(request, suspendedContext)
            val newResponse = instrumentation.serverResponse(response, getEndpointName(response, request), suspendedContext, resumedContext)
            instrumentation.serverRequestCompleted(request, resumedContext)
            newResponse
          } else response
        }(fm.executionContext)
      } finally {
        swapLocalInstrumentation(oldInstrumentation)
        clearCurrentHttpRequest()
      }
    }

  /*
   * Stream attribute carrying the connection addresses and the connection context
   */
  class ConnectionAttribute(
    val localAddress:  InetSocketAddress,
    val remoteAddress: InetSocketAddress,
    val context:       AnyRef) extends Attributes.Attribute {
    override def toString(): String =
      s"ConnectionAttribute($localAddress, $remoteAddress, $context)"
  }
  /**
   * Fallback used when a stream carries no ConnectionAttribute; its addresses are null.
   */
  val EmptyConnectionAttribute =
    new ConnectionAttribute(null, null, AkkaHttpInstrumentation.EMPTY_CONTEXT)

  def connectionAttribute(localAddress: InetSocketAddress, remoteAddress: InetSocketAddress, context: AnyRef) =
    Attributes(new ConnectionAttribute(localAddress, remoteAddress, context))

  // Reflective access to the flow's internal attributes; the accessor differs between Akka 2.4 and later versions
  private val flowInternalsMethod: Method =
    // Resolved once, when the object is initialised. If the selected accessor does not exist,
    // getMethod throws and initialisation of the object fails.
    if (Version.current.startsWith("2.4."))
      classOf[Flow[Int, Int, NotUsed]].getMethod("module")
    else
      classOf[Flow[Int, Int, NotUsed]].getMethod("traversalBuilder")
  /**
   * Looked up on the return type of whichever accessor was selected, so it matches the internal
   * object that accessor returns.
   */
  private val attributesMethod: Method = flowInternalsMethod.getReturnType.getMethod("attributes")

  /**
   * Copies the ConnectionAttribute out of a connection flow's internal attributes. If the call
   * succeeds but no attribute is present, the result holds EmptyConnectionAttribute instead,
   * whereas a reflective failure yields no attributes at all.
   */
  def transferConnectionAttribute(flow: Flow[ByteString, ByteString, NotUsed]): Attributes = {
    var attr = Attributes.none
    try {
      val module = flowInternalsMethod.invoke(flow)
      val attributes = attributesMethod.invoke(module).asInstanceOf[Attributes]
      attr = Attributes(attributes.get[HttpContext.ConnectionAttribute].getOrElse(HttpContext.EmptyConnectionAttribute))
    } catch {
      case _: Throwable =>
        // Any failure leaves the attributes empty
        attr = Attributes.none
    }
    attr
  }

  /**
   * The endpoint name chosen on this thread, "" by default.
   */
  private val _serverEndpointName = new ThreadLocal[String]() {
    override def initialValue = ""
  }
  def serverEndpointName: String = _serverEndpointName.get()
  def clearServerEndpointName(): Unit =
    _serverEndpointName.set("")
  /**
   * Also writes the name onto the current request's context, subject to the rules in
   * setCurrentHttpRequestEndpointName.
   */
  def setServerEndpointName(name: String): Unit = {
    _serverEndpointName.set(name)
    HttpContext.setCurrentHttpRequestEndpointName(name)
  }

  // Mutable and allocation friendly state for matching paths
  final class PathMatcherState(var level: Int, var numExtractions: Int, var rest: Uri.Path) {

    /**
     * Accumulates the matched path text; position is simply its length.
     */
    private val stringBuilder = new java.lang.StringBuilder(128)

    def this() = this(0, 0, Uri.Path.Empty)

    def position: Int = stringBuilder.length()
    /**
     * Truncating to an earlier position undoes appends made since then, which allows backtracking.
     * For example, after "/user" the position is 5, appending "/42" makes it 8, and setPosition(5)
     * restores "/user".
     */
    def setPosition(position: Int): Unit = stringBuilder.setLength(position)

    def set(level: Int, numExtractions: Int, rest: Uri.Path): Unit = {
      this.level = level
      this.numExtractions = numExtractions
      this.rest = rest
    }
    /**
     * Restores the counters, the remaining path and the buffer length together, for example to a
     * saved point after a failed match.
     */
    def set(position: Int, level: Int, numExtractions: Int, rest: Uri.Path): Unit = {
      this.level = level
      this.numExtractions = numExtractions
      this.rest = rest
      stringBuilder.setLength(position)
    }
    def reset(rest: Uri.Path): Unit =
      set(0, 0, 0, rest)

    /**
     * Converts the length into the end index that StringBuilder expects, so start 2 and length 3
     * append the characters at indices 2 to 4.
     */
    def append(seq: CharSequence, start: Int, length: Int): Unit =
      stringBuilder.append(seq, start, start + length)

    def append(str: String): Unit =
      stringBuilder.append(str)

    def append(c: Char): Unit =
      stringBuilder.append(c)

    def getString: String =
      stringBuilder.toString()
  }

  // Mutable and allocation friendly state for matching paths
  private val _pathMatcherState = new ThreadLocal[PathMatcherState]() {
    // One instance per thread, reused across requests. It keeps its state between uses, so callers
    // should call reset before matching.
    override def initialValue = new PathMatcherState()
  }
  def pathMatcherState: PathMatcherState =
    _pathMatcherState.get()

  /**
   * Per-thread request name, "" by default and reset with clearRequestName.
   */
  private val _requestName = new ThreadLocal[String]() {
    override def initialValue = ""
  }
  def requestName: String = _requestName.get()
  def clearRequestName(): Unit =
    _requestName.set("")
  def setRequestName(name: String): Unit =
    _requestName.set(name)

  /**
   * Mixes h1 by multiplying, reversing its bytes and multiplying again, with Int overflow
   * wrapping, then XORs in h2. The order of the arguments matters: combineHash(0, h2) returns h2
   * unchanged because zero stays zero through both multiplications and the byte reversal.
   */
  def combineHash(h1: Int, h2: Int): Int = {
    var hc = h1 * 0x9e3775cd
    hc = java.lang.Integer.reverseBytes(hc)
    hc = hc * 0x9e3775cd
    hc ^ h2
  }
}
