/*
 * Exercises the standard library Future and Promise paths one at a time: an async body, a map, an
 * onComplete callback, futures that are already completed, and a body that throws. Each result is
 * printed so that the instrumentation's callbacks can be lined up with it.
 */
package cinnamon.agent.future

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise}
import scala.util.Try

/** A plain Scala program on futures, which FutureInstrumentationTest runs under the agent. */
object FutureProgram {
  def main(args: Array[String]): Unit = {
    val f = Future { 21 }
    val g = f.map(_ * 2)
    println("result " + Await.result(g, 5.seconds))
    val done = Promise[Try[Int]]()
    // done.success takes the whole Try, so the promise holds the outcome itself, and this prints
    // "completed Success(42)".
    g.onComplete(done.success)
    println("completed " + Await.result(done.future, 5.seconds))
    // These futures are completed when they are built, so value is read without waiting, for
    // example Some(Success(kept)).
    println("promise " + Promise[String]().success("kept").future.value)
    println("successful " + Future.successful(1).value)
    println("failed " + Future.failed(new IllegalStateException("gone")).value)
    val h = Future { throw new IllegalStateException("boom") }
    // Await.ready does not rethrow, so value holds Some(Failure(...boom)).
    println("failing " + Await.ready(h, 5.seconds).value)
  }
}
