package akka.dispatch

/**
 * Its wrappers report the mailbox of an actor being scheduled, running and going idle. The
 * dead-letter mailbox has no actor.
 */
abstract class InstrumentedMailbox(queue: MessageQueue) extends Mailbox(queue) {

  def aroundSetAsScheduled(): Boolean = {
    val scheduled = setAsScheduled()
    val cell = actor
    if (scheduled && (cell ne null) && cell.system.hasInstrumentation)
      cell.system.instrumentation.actorScheduled(cell.self, cell.dispatcher)
    scheduled
  }

  def aroundSetAsIdle(): Boolean = {
    val idle = setAsIdle()
    val cell = actor
    if (idle && (cell ne null) && cell.system.hasInstrumentation)
      cell.system.instrumentation.actorIdle(cell.self, cell.dispatcher)
    idle
  }

  def aroundRun(): Unit = {
    val cell = actor
    if ((cell ne null) && cell.system.hasInstrumentation)
      cell.system.instrumentation.actorRunning(cell.self, cell.dispatcher)
    run()
  }
}
