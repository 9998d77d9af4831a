/*
 * Runs three streams one after another: a multi-stage stream with an async boundary, mapAsync,
 * mapAsyncUnordered and a buffer; one that fails on an element; and one that take cancels early.
 * The "step" lines mark the boundaries between them in the output.
 */
package cinnamon.agent.stream

import akka.actor.ActorSystem
import akka.stream.scaladsl.{ Sink, Source }
import akka.stream.{ ActorMaterializer, OverflowStrategy }

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.util.Try

/** Runs streams under the agent: a full one, a failing one and a cancelled one. */
object StreamProgram {
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("streams")
    implicit val materializer: ActorMaterializer = ActorMaterializer()
    import system.dispatcher
    val result = Source(1 to 5).map(_ * 2).async
      .mapAsync(2)(x => Future(x + 1))
      .mapAsyncUnordered(2)(x => Future(x * 10))
      .buffer(4, OverflowStrategy.backpressure)
      .runWith(Sink.seq)
    // 1 to 5 becomes 2, 4, 6, 8, 10, then 3, 5, 7, 9, 11, then 30 to 110. The values are sorted
    // because mapAsyncUnordered may reorder them, giving "result 30,50,70,90,110".
    println("result " + Await.result(result, 10.seconds).sorted.mkString(","))
    println("step failing")
    val failed = Source(1 to 3).map(x => if (x == 2) throw new IllegalStateException("bad element") else x).runWith(Sink.seq)
    // Await.result rethrows the stream failure, so Try prints a Failure holding "bad element".
    println("failed " + Try(Await.result(failed, 10.seconds)))
    println("step take")
    // take(1) cancels upstream after the first element, so only 1 is collected.
    println("took " + Await.result(Source(1 to 10).take(1).runWith(Sink.seq), 10.seconds))
    Await.ready(system.terminate(), 10.seconds)
  }
}
