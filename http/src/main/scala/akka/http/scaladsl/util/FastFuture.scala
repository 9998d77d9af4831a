/*
 * Lets Akka HTTP run a transformation of an already completed future at once on the calling
 * thread, while keeping the Scala Future instrumentation's context across that shortcut.
 * FulfilledFuture and ErrorFuture hold a context that cnmInitializeContext sets. transformWith
 * reads that context, or the context of a completed Try, and places the synchronous call between
 * futureSyncCallbackStarted and futureSyncCallbackCompleted. A future that is still pending goes
 * through onComplete and a Promise instead, and no context is bracketed for it.
 */
package akka.http.scaladsl.util

import cinnamon.agent.api.OriginalMethod

import scala.concurrent.{ CanAwait, ExecutionContext, Future, Promise }
import scala.concurrent.duration.Duration
import scala.concurrent.impl.{ Promise => Instrumented }
import scala.util.{ Failure, Success, Try, Try$ }
import scala.util.control.NonFatal

/**
 * Same-name copy of Akka HTTP's FastFuture: FastFutureInstrumenter gives the futures that
 * FastFuture completes at once the Scala Future instrumentation's context, and runs the callbacks
 * that it applies synchronously within that context. HttpContext compiles against its
 * EnhancedFuture and map.
 */
class FastFuture[A](val future: Future[A]) extends AnyVal {
  import FastFuture._

  /**
   * Delegates straight to the wrapped future's own map, using the given ExecutionContext.
   */
  def map[B](f: A => B)(implicit ec: ExecutionContext): Future[B] = future.map(f)

  // Declared before the two-function transformWith so that lambdas keep the library's names.
  def transformWith[B](f: Try[A] => Future[B])(implicit executor: ExecutionContext): Future[B] =
    // Each branch rebuilds the Try, so f sees Success(a) or Failure(e) exactly as the future held
    // it.
    transformWith(a => f(Success(a)), e => f(Failure(e)))

  def transformWith[B](s: A => Future[B], f: Throwable => Future[B])(implicit executor: ExecutionContext): Future[B] = {
    // Runs g on the calling thread; a non-fatal throw becomes ErrorFuture(e), so a failing
    // transformation still yields a future.
    def strictTransform[T](x: T, g: T => Future[B]): Future[B] =
      try g(x)
      catch { case NonFatal(e) => ErrorFuture(e) }

    def strictTransformWithContext[T](x: T, g: T => Future[B], context: AnyRef, source: Future[A]): Future[B] =
      // A null context means no instrumentation, so g runs bare; otherwise the started token is
      // handed back in finally, which closes the callback even if a fatal error escapes.
      if (context eq null) strictTransform(x, g)
      else {
        val instrumentation = Instrumented.cnmInstrumentation
        val callback = instrumentation.futureSyncCallbackStarted(source, context)
        try strictTransform(x, g)
        finally instrumentation.futureSyncCallbackCompleted(source, callback)
      }

    // Example: FulfilledFuture(2) with s = x => Future.successful(x + 1) calls s(2) right here and
    // returns that future, with no executor hop.
    future match {
      case fulfilled: FulfilledFuture[A] => strictTransformWithContext(fulfilled.a, s, fulfilled.cnmContext, future)
      case failed: ErrorFuture           => strictTransformWithContext(failed.error, f, failed.cnmContext, future)
      case _ => future.value match {
        // Pending case: the branch runs later from onComplete, and completeWith makes p follow
        // whatever future it returns; no context is bracketed here.
        case None =>
          val p = Promise[B]()
          future.onComplete { t =>
            p.completeWith(t match {
              case Success(a) => strictTransform(a, s)
              case Failure(e) => strictTransform(e, f)
            })
          }
          p.future
        // For an ordinary future that has already completed, the context comes from the Try via
        // cnmGetContext; a null context falls back to plain strictTransform.
        case Some(t @ Success(a)) => strictTransformWithContext(a, s, Try$.MODULE$.cnmGetContext(t), future)
        case Some(t @ Failure(e)) => strictTransformWithContext(e, f, Try$.MODULE$.cnmGetContext(t), future)
      }
    }
  }
}

object FastFuture {

  /**
   * Implicit wrapper behind future.fast, the entry point to FastFuture's methods.
   */
  implicit class EnhancedFuture[T](val future: Future[T]) extends AnyVal {
    def fast: FastFuture[T] = new FastFuture[T](future)
  }

  final case class FulfilledFuture[+A](a: A) extends Future[A] {
    /**
     * Null until cnmInitializeContext runs with instrumentation present; while it is null, value
     * and the around methods act uninstrumented.
     */
    var cnmContext: AnyRef = _

    def cnmInitializeContext(): Unit =
      if (Instrumented.cnmHasInstrumentation) {
        val instrumentation = Instrumented.cnmInstrumentation
        // Creation is reported before completion, and the context that futureCompleting returns is
        // what later synchronous callbacks run within.
        instrumentation.futureCreated(this)
        cnmContext = instrumentation.futureCompleting(this)
      }

    override def value: Option[Try[A]] =
      // Always Some, since the value exists from construction; cnmInstrumented attaches the
      // context to the Success so the context travels with the returned Try.
      if (cnmContext eq null) Some(Success(a)) else Some(Try$.MODULE$.cnmInstrumented(Success(a), cnmContext))

    def aroundOnComplete[U](f: Try[A] => U)(implicit executor: ExecutionContext): Unit =
      if (cnmContext eq null) OriginalMethod.callVoid()
      else {
        val instrumentation = Instrumented.cnmInstrumentation
        // Runs the original onComplete within the bracket; finally reports completion even if the
        // call throws.
        val callback = instrumentation.futureSyncCallbackStarted(this, cnmContext)
        try OriginalMethod.callVoid()
        finally instrumentation.futureSyncCallbackCompleted(this, callback)
      }

    def aroundTransform[S](f: Try[A] => Try[S])(implicit executor: ExecutionContext): Future[S] =
      if (cnmContext eq null) OriginalMethod.call[Future[S]]()
      else {
        val instrumentation = Instrumented.cnmInstrumentation
        val callback = instrumentation.futureSyncCallbackStarted(this, cnmContext)
        try OriginalMethod.call[Future[S]]()
        finally instrumentation.futureSyncCallbackCompleted(this, callback)
      }

    def onComplete[U](f: Try[A] => U)(implicit executor: ExecutionContext): Unit = ()
    def isCompleted: Boolean = true
    def transform[S](f: Try[A] => Try[S])(implicit executor: ExecutionContext): Future[S] = null
    def transformWith[S](f: Try[A] => Future[S])(implicit executor: ExecutionContext): Future[S] = null
    def ready(atMost: Duration)(implicit permit: CanAwait): this.type = this
    /**
     * Returns a without waiting, since the future is complete from construction.
     */
    def result(atMost: Duration)(implicit permit: CanAwait): A = a
  }

  /**
   * Typed Future[Nothing], so one instance serves as a failed future of any element type; its
   * members mirror FulfilledFuture's, with Failure in place of Success.
   */
  final case class ErrorFuture(error: Throwable) extends Future[Nothing] {
    var cnmContext: AnyRef = _

    def cnmInitializeContext(): Unit =
      if (Instrumented.cnmHasInstrumentation) {
        val instrumentation = Instrumented.cnmInstrumentation
        instrumentation.futureCreated(this)
        cnmContext = instrumentation.futureCompleting(this)
      }

    override def value: Option[Try[Nothing]] =
      if (cnmContext eq null) Some(Failure(error)) else Some(Try$.MODULE$.cnmInstrumented(Failure(error), cnmContext))

    def aroundOnComplete[U](f: Try[Nothing] => U)(implicit executor: ExecutionContext): Unit =
      if (cnmContext eq null) OriginalMethod.callVoid()
      else {
        val instrumentation = Instrumented.cnmInstrumentation
        val callback = instrumentation.futureSyncCallbackStarted(this, cnmContext)
        try OriginalMethod.callVoid()
        finally instrumentation.futureSyncCallbackCompleted(this, callback)
      }

    def aroundTransform[S](f: Try[Nothing] => Try[S])(implicit executor: ExecutionContext): Future[S] =
      if (cnmContext eq null) OriginalMethod.call[Future[S]]()
      else {
        val instrumentation = Instrumented.cnmInstrumentation
        val callback = instrumentation.futureSyncCallbackStarted(this, cnmContext)
        try OriginalMethod.call[Future[S]]()
        finally instrumentation.futureSyncCallbackCompleted(this, callback)
      }

    def onComplete[U](f: Try[Nothing] => U)(implicit executor: ExecutionContext): Unit = ()
    def isCompleted: Boolean = true
    def transform[S](f: Try[Nothing] => Try[S])(implicit executor: ExecutionContext): Future[S] = null
    def transformWith[S](f: Try[Nothing] => Future[S])(implicit executor: ExecutionContext): Future[S] = null
    def ready(atMost: Duration)(implicit permit: CanAwait): this.type = this
    def result(atMost: Duration)(implicit permit: CanAwait): Nothing = throw error
  }
}
