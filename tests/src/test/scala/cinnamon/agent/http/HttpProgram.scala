package cinnamon.agent.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import com.calvotor.cinnamon.akka.http.scaladsl.client.Request
import com.calvotor.cinnamon.akka.http.scaladsl.server.Endpoint
import com.typesafe.config.ConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/** An Akka HTTP server on 127.0.0.1 and client requests to it from the same program. */
object HttpProgram extends App {
  val config = ConfigFactory.parseString(
    """akka.http.instrumentations = ["cinnamon.agent.http.RecordingHttpInstrumentation"]
      |akka.http.host-connection-pool.max-connections = 1""".stripMargin).withFallback(ConfigFactory.load())
  implicit val system: ActorSystem = ActorSystem("http", config)
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  val route =
    path("users" / IntNumber) { id =>
      // The header arrives as an Option, so the body is "user 42 Some(yes)" when the client
      // instrumentation added it and "user 42 None" otherwise.
      optionalHeaderValueByName("x-instrumented") { header => complete(s"user $id $header") }
    } ~ path("named") {
      // Names this request's endpoint; the name reaches
      // RecordingHttpInstrumentation.serverResponse as endpoint.
      extractRequest { _ => Endpoint.setName("users"); complete("named") }
    } ~ path("replace") {
      // The name "replace" makes the instrumentation substitute its own response, so the client
      // sees 202 "replaced" rather than "original".
      extractRequest { _ => Endpoint.setName("replace"); complete("original") }
    } ~ path("fail") {
      // The exception is handled by the default exception handler, which gives the client a 500.
      extractRequest { _ => throw new IllegalStateException("route failed") }
    }

  /**
   * Port 0 lets the OS choose a free port; the actual port is read back from the binding on the
   * next line.
   */
  val binding = Await.result(Http().bindAndHandle(route, "127.0.0.1", 0), 10.seconds)
  val port = binding.localAddress.getPort
  // This is set once, before any request is sent.
  Request.setName("get-user")
  for (path <- Seq("/users/42", "/named", "/replace", "/fail")) {
    val response = Await.result(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:$port$path")), 10.seconds)
    // toStrict reads the whole entity, so the body can be printed and the response is fully
    // consumed.
    val body = Await.result(response.entity.toStrict(5.seconds), 10.seconds).data.utf8String
    println(s"response $path ${response.status.intValue} $body")
  }
  Await.result(Http().shutdownAllConnectionPools(), 10.seconds)
  // The server sees the pool's connection close a little later; unbinding waits for that.
  Thread.sleep(1000)
  Await.result(binding.unbind(), 10.seconds)
  Thread.sleep(1000)
  Await.result(system.terminate(), 10.seconds)
}
