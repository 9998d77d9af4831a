/*
 * Runs a small actor system that exercises stashing, failure, routing, stopping and dead letters,
 * so an installed instrumentation prints each of these events.
 */
package example

import akka.actor.{ Actor, ActorSystem, PoisonPill, Props, Stash }
import akka.routing.{ Broadcast, RoundRobinPool }

import scala.concurrent.Await
import scala.concurrent.duration._

/** Greets, stashes, fails, routes and stops, under the agent. */
object ActorExample {

  class Greeter extends Actor with Stash {
    def receive: Receive = {
      // unstashAll runs before become, and the stashed messages are handled by greeting: "Alice",
      // sent before "open", is stashed and then greeted.
      case "open" => unstashAll(); context.become(greeting)
      case _      => stash()
    }
    def greeting: Receive = {
      // Under default supervision the greeter is restarted, and the fresh instance starts in
      // receive, stashing again.
      case "fail" => throw new IllegalStateException("greeter failed")
      case name   => println(s"greeter: hello $name")
    }
  }

  def main(args: Array[String]): Unit = {
    val system = ActorSystem("example")
    val greeter = system.actorOf(Props[Greeter], "greeter")
    greeter ! "Alice"
    greeter ! "open"
    greeter ! "Bob"
    greeter ! "fail"
    // Broadcast delivers "open" to both routees; "Carol" goes to just one of them, round robin.
    val router = system.actorOf(RoundRobinPool(2).props(Props[Greeter]), "router")
    router ! Broadcast("open")
    router ! "Carol"
    Thread.sleep(500)
    greeter ! PoisonPill
    Thread.sleep(300)
    // The PoisonPill has stopped the greeter by now, so "Dave" becomes a dead letter.
    greeter ! "Dave"
    Thread.sleep(300)
    Await.ready(system.terminate(), 10.seconds)
  }
}
