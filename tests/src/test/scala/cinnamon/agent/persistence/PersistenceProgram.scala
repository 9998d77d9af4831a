/*
 * Persists three events under the id "counter", stops that actor, and starts a new one with the
 * same id so that recovery replays the events and "recovered 3" is printed. It then sends "crash"
 * and "reject" to new counters named after those events, and asks a counter with the id "broken"
 * for its total. These drive TestJournal's failed write, rejected write and failed recovery.
 */
package cinnamon.agent.persistence

import akka.actor.{ ActorSystem, Props }
import akka.pattern.{ ask, gracefulStop }
import akka.persistence.PersistentActor
import akka.util.Timeout
import com.typesafe.config.ConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/** Persists, recovers and fails on the test journal, under the agent. */
object PersistenceProgram {

  class Counter(val persistenceId: String) extends PersistentActor {
    private var total = 0
    /**
     * Each replayed event adds one, so after recovery total equals the number of stored events.
     */
    def receiveRecover: Receive = { case event: String => total += 1 }
    def receiveCommand: Receive = {
      // This case comes before the general String case, so "total" is answered and never
      // persisted.
      case "total" => sender() ! total
      // The reply is sent inside the persist handler, so the ask in main completes only after the
      // journal has accepted the write.
      case event: String => persist(event) { _ => total += 1; sender() ! total }
    }
  }

  def main(args: Array[String]): Unit = {
    implicit val timeout: Timeout = Timeout(5.seconds)
    val system = ActorSystem("persistence", ConfigFactory.parseString(
      """akka.persistence.journal.plugin = "test-journal"
        |test-journal.class = "cinnamon.agent.persistence.TestJournal"
        |akka.persistence.snapshot-store.plugin = "akka.persistence.no-snapshot-store"""".stripMargin)
      .withFallback(ConfigFactory.load()))
    val counter = system.actorOf(Props(new Counter("counter")))
    for (event <- Seq("a", "b", "c")) Await.result(counter ? event, 5.seconds)
    // gracefulStop waits for the actor to terminate, so two counters with the id "counter" never
    // run at the same time.
    Await.result(gracefulStop(counter, 5.seconds), 5.seconds)
    println("recovered " + Await.result(system.actorOf(Props(new Counter("counter"))) ? "total", 5.seconds))
    for (event <- Seq("crash", "reject")) system.actorOf(Props(new Counter(event))) ! event
    system.actorOf(Props(new Counter("broken"))) ! "total"
    // The crash, reject and broken messages are not awaited; the pause gives them time to reach
    // the journal before the system terminates.
    Thread.sleep(1000)
    Await.ready(system.terminate(), 10.seconds)
  }
}
