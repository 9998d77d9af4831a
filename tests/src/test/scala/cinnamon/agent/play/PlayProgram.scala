package cinnamon.agent.play

import java.net.ServerSocket
import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.calvotor.cinnamon.akka.http.scaladsl.server.Endpoint
import com.typesafe.config.ConfigFactory
import play.api.mvc.{ Handler, Results }
import play.api.routing.{ HandlerDef, Router }
import play.api.routing.sird._
import play.core.server.{ AkkaHttpServer, ServerConfig }
import play.libs.ws.ahc.AhcWSClientConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/**
 * A Play application on 127.0.0.1 with a named and an unnamed route, called through the Java and
 * the Scala WS clients; run with -Dconfig.resource=play.conf.
 */
object PlayProgram extends App {
  val server = AkkaHttpServer.fromRouterWithComponents(ServerConfig(port = Some(0), address = "127.0.0.1")) { components =>
    {
      case GET(p"/hello") =>
        val handlerDef = HandlerDef(getClass.getClassLoader, "router", "HelloController", "hello", Nil, "GET", "/hello", "", Nil)
        // modifyRequest adds the HandlerDef to the request attributes before the action runs, so
        // this request looks like one routed by a generated router.
        Handler.Stage.modifyRequest(_.addAttr(Router.Attrs.HandlerDef, handlerDef),
          components.defaultActionBuilder(request => Results.Ok(s"hello ${request.headers.get("x-instrumented")}")))
      // The current endpoint name is printed inside quotes so that it can be seen whatever its
      // value is.
      case GET(p"/plain") => components.defaultActionBuilder(Results.Created(s"plain '${Endpoint.currentName}'"))
    }
  }
  val url = s"http://127.0.0.1:${server.httpPort.get}/hello"
  /**
   * Binds a free port and closes it again at once, which leaves a port with nothing listening on
   * it.
   */
  val closed = { val socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")); try socket.getLocalPort finally socket.close() }

  val config = ConfigFactory.load()
  implicit val system: ActorSystem = ActorSystem("ws", config)
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  val javaClient = play.libs.ws.ahc.StandaloneAhcWSClient.create(AhcWSClientConfigFactory.forConfig(config, getClass.getClassLoader), materializer)
  val javaResponse = javaClient.url(url).get().toCompletableFuture.get(10, TimeUnit.SECONDS)
  println(s"java response ${javaResponse.getStatus} ${javaResponse.getBody}")
  // get throws when the connection is refused, so this prints true when the request fails.
  println(s"java closed port ${Try(javaClient.url(s"http://127.0.0.1:$closed/").get().toCompletableFuture.get(10, TimeUnit.SECONDS)).isFailure}")
  javaClient.close()
  javaClient.close()

  val scalaClient = play.api.libs.ws.ahc.StandaloneAhcWSClient()
  val scalaResponse = Await.result(scalaClient.url(url).get(), 10.seconds)
  println(s"scala response ${scalaResponse.status} ${scalaResponse.body}")
  // Each of the 20 rounds sends a named, an unnamed and an unmatched request. The unmatched
  // request's response is awaited but not printed.
  for (_ <- 1 to 20) {
    Await.result(scalaClient.url(url).get(), 10.seconds)
    println(Await.result(scalaClient.url(url.replace("hello", "plain")).get(), 10.seconds).body)
    Await.result(scalaClient.url(url.replace("hello", "nope")).get(), 10.seconds)
  }
  scalaClient.close()

  server.stop()
  Await.result(system.terminate(), 10.seconds)
}
