/*
 * Numbers each future when it is created by storing a counter value in the metadata, then prints
 * every later callback with that number. Each callback that returns AnyRef returns its own name.
 * The agent hands these values to the next callback in the chain as its scheduled, started or
 * completing argument, so the printed detail shows which callback came before. The companion's
 * create builds an instance from the metadata.
 */
package cinnamon.agent.future

import java.util.concurrent.atomic.AtomicInteger

import cinnamon.instrument.scala.future.{EmptyScalaFutureInstrumentation, ScalaFutureInstrumentation, ScalaFutureMetadata}

import scala.concurrent.{ExecutionContext, Future}

/** A user's instrumentation: numbers each future through the metadata and prints each callback. */
class PrintingFutureInstrumentation(metadata: ScalaFutureMetadata) extends EmptyScalaFutureInstrumentation {
  /**
   * One counter serves every future. incrementAndGet is atomic across executor threads, and the
   * first future gets 1.
   */
  private val ids = new AtomicInteger

  /**
   * Returns the callback name, so each hook's context is the name of the hook that produced it.
   */
  private def event(name: String, future: Future[_], detail: Any = ""): String = {
    println(s"event $name id=${metadata.extractFrom(future)} $detail")
    name
  }

  /**
   * The id is attached here and read back by extractFrom in event, so f in FutureProgram prints as
   * id=1 if it is the first future created.
   */
  override def futureCreated(future: Future[_]): Unit = metadata.attachTo(future, ids.incrementAndGet())
  override def futureCompleting(future: Future[_]): AnyRef = event("futureCompleting", future)
  override def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef = event("futureRunnableScheduled", future)
  override def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduled: AnyRef): AnyRef =
    event("futureRunnableStarted", future, scheduled)
  override def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, started: AnyRef): Unit =
    // Prints the started context together with the settled value, for example
    // "futureRunnableStarted Some(Success(21))".
    event("futureRunnableCompleted", future, started + " " + future.value)
  override def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef = event("futureCallbackAdded", future)
  override def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, completing: AnyRef, added: AnyRef): AnyRef =
    // Both contexts are printed, which normally gives "futureCompleting futureCallbackAdded".
    event("futureCallbackScheduled", future, completing + " " + added)
  override def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduled: AnyRef): AnyRef =
    event("futureCallbackStarted", future, scheduled)
  override def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, started: AnyRef): Unit =
    event("futureCallbackCompleted", future, started)
  override def futureSyncCallbackStarted(source: Future[_], completing: AnyRef): AnyRef = event("futureSyncCallbackStarted", source, completing)
  override def futureSyncCallbackCompleted(source: Future[_], started: AnyRef): Unit = event("futureSyncCallbackCompleted", source, started)
}

object PrintingFutureInstrumentation {
  def create(metadata: ScalaFutureMetadata): ScalaFutureInstrumentation = new PrintingFutureInstrumentation(metadata)
}
