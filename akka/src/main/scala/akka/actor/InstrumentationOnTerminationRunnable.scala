package akka.actor

/**
 * Registered on an instrumented system's termination: reports the shutdown.
 */
class InstrumentationOnTerminationRunnable(system: ActorSystemImpl) extends Runnable {
  override def run(): Unit = system.instrumentation.systemShutdown(system)
}
