package scala.concurrent.impl

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation

/**
 * Declares, for compiling the FastFuture copies only, the members that the Scala Future
 * instrumentation adds to Promise$ and Try$ as classes load. Left out of the jars.
 */
object Promise {
  def cnmHasInstrumentation: Boolean = false
  def cnmInstrumentation: ScalaFutureInstrumentation = null
}
