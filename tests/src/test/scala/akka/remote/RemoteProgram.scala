/*
 * Starts two remote actor systems and has A look up B's echo actor and ask it once, printing the
 * reply. A then remote-watches the echo actor and quarantines B.
 */
package akka.remote

import akka.actor.{ Actor, ActorIdentity, ActorSystem, Identify, Props }
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.config.ConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Two systems on 127.0.0.1, over classic remoting or Artery (the first argument), under the agent;
 * with a second argument, B has no instrumentation. In akka.remote for the provider's quarantine.
 */
object RemoteProgram {

  class Echo extends Actor {
    def receive: Receive = { case message => sender() ! message }
  }

  def main(args: Array[String]): Unit = {
    implicit val timeout: Timeout = Timeout(10.seconds)
    val transport =
      // An args(0) of artery picks Artery over TCP, and anything else picks classic Netty TCP;
      // port 0 lets each system bind a free port.
      if (args(0) == "artery") "akka.remote.artery { enabled = on, transport = tcp, canonical { hostname = 127.0.0.1, port = 0 } }"
      else "akka.remote.netty.tcp { hostname = 127.0.0.1, port = 0 }"
    // Short failure-detector intervals keep remote-watch heartbeats well within the waits below.
    def system(name: String, instrumented: Boolean) = ActorSystem(name, ConfigFactory.parseString(
      s"""akka.actor.provider = remote
         |akka.remote.watch-failure-detector.heartbeat-interval = 200 ms
         |akka.remote.watch-failure-detector.unreachable-nodes-reaper-interval = 200 ms
         |$transport""".stripMargin +
        (if (instrumented) "\nakka.instrumentations = [cinnamon.agent.remote.RecordingRemoteInstrumentation]" else "")))
    val a = system("A", instrumented = true)
    val b = system("B", instrumented = args.length < 2)
    try {
      b.actorOf(Props[Echo], "echo")
      // Because of port 0, the bound address is read from the provider rather than from config.
      val addressB = RARP(b).provider.getDefaultAddress
      val identity = Await.result(a.actorSelection(addressB.toString + "/user/echo") ? Identify(1), 10.seconds).asInstanceOf[ActorIdentity]
      val echo = identity.ref.get
      println("reply " + Await.result(echo ? "ping", 10.seconds))
      a.actorOf(Props(new Actor {
        context.watch(echo)
        def receive: Receive = Actor.emptyBehavior
      }))
      Thread.sleep(1500)
      // Quarantines B under its own uid, then waits so the resulting events occur before shutdown.
      RARP(a).provider.quarantine(addressB, Some(AddressUidExtension(b).longAddressUid), "test")
      Thread.sleep(500)
    } finally {
      a.terminate()
      b.terminate()
    }
  }
}
