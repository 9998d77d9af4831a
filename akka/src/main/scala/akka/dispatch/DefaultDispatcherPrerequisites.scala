package akka.dispatch

import java.util.concurrent.ThreadFactory

import akka.actor.{ ActorSystem, ActorSystemImpl, DynamicAccess, Scheduler }
import akka.event.EventStream

import scala.concurrent.ExecutionContext

/**
 * Same-name copy of the case class DefaultDispatcherPrerequisites and its companion, which replace
 * the originals whole. It is not final, and withSystem hands the actor system on to the dispatchers.
 */
case class DefaultDispatcherPrerequisites(
  threadFactory: ThreadFactory,
  eventStream: EventStream,
  scheduler: Scheduler,
  dynamicAccess: DynamicAccess,
  settings: ActorSystem.Settings,
  mailboxes: Mailboxes,
  defaultExecutionContext: Option[ExecutionContext])
  extends DispatcherPrerequisites {

  def withSystem(system: ActorSystemImpl): DefaultDispatcherPrerequisites =
    new DefaultDispatcherPrerequisitesExtension(
      threadFactory, eventStream, scheduler, dynamicAccess, settings, mailboxes, defaultExecutionContext, system)
}

/**
 * The prerequisites with the actor system whose dispatchers they configure.
 */
class DefaultDispatcherPrerequisitesExtension(
  threadFactory: ThreadFactory,
  eventStream: EventStream,
  scheduler: Scheduler,
  dynamicAccess: DynamicAccess,
  settings: ActorSystem.Settings,
  mailboxes: Mailboxes,
  defaultExecutionContext: Option[ExecutionContext],
  val system: ActorSystemImpl)
  extends DefaultDispatcherPrerequisites(
    threadFactory, eventStream, scheduler, dynamicAccess, settings, mailboxes, defaultExecutionContext)
