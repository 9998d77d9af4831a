/*
 * Drives one actor through asks, a crash, stashing and a behaviour switch. It then exercises a
 * router, a death watch and a dead letter, printing each reply.
 */
package cinnamon.agent.akka

import akka.actor.{ Actor, ActorSystem, PoisonPill, Props, Stash, Terminated }
import akka.pattern.ask
import akka.routing.RoundRobinPool
import akka.util.Timeout

import scala.concurrent.Await
import scala.concurrent.duration._

/** An Akka program that ActorInstrumentationTest runs under the agent. */
object ActorProgram {

  class Worker extends Actor with Stash {
    def receive: Receive = {
      case "hold"    => stash()
      case "release" => unstashAll(); context.become(open); sender() ! "released"
      // This message is only told, so nothing replies; Akka's default supervision restarts the
      // worker, which then answers "after".
      case "fail"    => throw new IllegalStateException("worker failed")
      case message   => sender() ! s"done $message"
    }
    def open: Receive = { case message => sender() ! s"open $message" }
  }

  class Watcher extends Actor {
    def receive: Receive = {
      case ref: akka.actor.ActorRef => context.watch(ref); ref ! PoisonPill; context.become(waiting(sender()))
    }
    def waiting(requester: akka.actor.ActorRef): Receive = { case Terminated(_) => requester ! "stopped" }
  }

  def main(args: Array[String]): Unit = {
    implicit val timeout: Timeout = Timeout(5.seconds)
    val system = ActorSystem("program")
    def call(target: akka.actor.ActorRef, message: Any): Any = println("reply " + Await.result(target ? message, 5.seconds))
    val worker = system.actorOf(Props[Worker], "worker")
    call(worker, "one")
    call(worker, "two")
    worker ! "fail"
    call(worker, "after")
    // "hold" was told without a sender, so when "release" unstashes it, the "open hold" reply goes
    // to dead letters.
    worker ! "hold"
    call(worker, "release")
    call(system.actorOf(RoundRobinPool(1).props(Props[Worker]), "router"), "routed")
    call(system.actorOf(Props[Watcher], "watcher"), worker)
    // The watcher has already stopped the worker, so this goes to dead letters; the sleep lets
    // that happen before shutdown.
    worker ! "late"
    Thread.sleep(500)
    Await.ready(system.terminate(), 10.seconds)
  }
}
