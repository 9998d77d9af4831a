package akka.dispatch

import java.util.concurrent.ExecutorService

import akka.actor.ActorSystemImpl

/**
 * Its nested LazyExecutorServiceDelegate's executor and execute replace those of Dispatcher's; the
 * calls to the two private accessors below become calls to the members added to
 * MessageDispatcher.
 */
abstract class InstrumentedDispatcher extends MessageDispatcher {
  private def _cnmGetSystemImpl: ActorSystemImpl = null
  private def _cnmGetInstrMetadata: AnyRef = null

  class LazyExecutorServiceDelegate(factory: ExecutorServiceFactory) extends ExecutorServiceDelegate {
    /**
     * The executor is reported to the instrumentation if it keeps metadata for the dispatcher,
     * attached when the dispatcher was created.
     */
    lazy val executor: ExecutorService = {
      val executorService = factory.createExecutorService
      val system = _cnmGetSystemImpl
      if ((system ne null) && system.hasInstrumentation && (_cnmGetInstrMetadata ne null))
        system.instrumentation.dispatcherStarted(InstrumentedDispatcher.this, system, executorService)
      executorService
    }

    override def execute(command: Runnable): Unit = {
      val system = _cnmGetSystemImpl
      if ((system ne null) && system.hasInstrumentation)
        executor.execute(system.instrumentation.dispatcherExecute(InstrumentedDispatcher.this, executor, command))
      else executor.execute(command)
    }
  }
}
