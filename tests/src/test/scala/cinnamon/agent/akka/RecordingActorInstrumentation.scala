/*
 * Prints a line for each actor instrumentation callback. System and dispatcher events always
 * print. Actor events print only for actors under /user, each with the tag and the number attached
 * at creation. Callbacks that return a context return strings built from the message or the tag,
 * and callbacks that receive a context print it.
 */
package cinnamon.agent.akka

import akka.actor.{ ActorRef, ActorSystem }
import akka.dispatch.MessageDispatcher
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata, EmptyActorInstrumentation }
import cinnamon.instrument.akka.Ensemble.MultiActorMetadata

/**
 * Prints the callbacks for the program's own actors, tagged with its slot when it is one of an
 * ensemble. It numbers each actor through the metadata and prints the number with every event.
 */
class RecordingActorInstrumentation(metadata: ActorMetadata) extends EmptyActorInstrumentation {
  /**
   * The ensemble slot index when the metadata is a MultiActorMetadata, otherwise "single"; it is
   * fixed for each instance.
   */
  private val tag = metadata match {
    case multi: MultiActorMetadata => s"slot=${multi.index}"
    case _                         => "single"
  }

  private def event(name: String, actor: ActorRef, detail: Any = ""): Unit =
    // A first path element of "user" keeps only actors under the user guardian, such as
    // /user/worker, and skips system actors.
    if (actor.path.elements.headOption.contains("user"))
      println(s"event $name ${actor.path.name} $tag id=${metadata.extractFrom(actor)} $detail")

  override def systemStarted(system: ActorSystem): Unit = println(s"event systemStarted ${system.name} $tag")
  override def systemShutdown(system: ActorSystem): Unit = println(s"event systemShutdown ${system.name} $tag")
  override def dispatcherCreated(dispatcher: MessageDispatcher): Unit = println(s"event dispatcherCreated ${dispatcher.id} $tag")
  override def actorCreated(actor: ActorRef, dispatcher: MessageDispatcher): Unit = {
    // Attaches the path name's length before printing, so the actorCreated line already shows it:
    // "worker" gets id=6 and "watcher" gets id=7.
    metadata.attachTo(actor, actor.path.name.length)
    event("actorCreated", actor)
  }
  override def actorStarted(actor: ActorRef): Unit = event("actorStarted", actor)
  override def actorScheduled(actor: ActorRef, dispatcher: MessageDispatcher): Unit = event("actorScheduled", actor)
  override def actorTold(receiver: ActorRef, message: Any, sender: ActorRef): AnyRef = {
    event("actorTold", receiver, message)
    // The returned string is this callback's context value, for example told-one for the message
    // one.
    s"told-$message"
  }
  override def actorReceived(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef = {
    event("actorReceived", actor, s"$message $context")
    s"received-$message"
  }
  override def actorCompleted(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit =
    event("actorCompleted", actor, s"$message $context")
  override def actorStashed(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit =
    event("actorStashed", actor, s"$message $context")
  override def actorUnstashed(actor: ActorRef, message: Any, context: AnyRef): Unit = event("actorUnstashed", actor, s"$message $context")
  override def actorStopped(actor: ActorRef): Unit = event("actorStopped", actor)
  override def eventActorFailure(actor: ActorRef, cause: Throwable): Unit = event("eventActorFailure", actor, cause.getMessage)
  override def eventDeadLetter(recipient: ActorRef, message: Any, sender: ActorRef): Unit = event("eventDeadLetter", recipient, message)
  override def actorMessageDropped(receiver: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit =
    event("actorMessageDropped", receiver, message)
  override def recoveryStarted(actor: ActorRef): Unit = event("recoveryStarted", actor)
  override def recoveryDone(actor: ActorRef): Unit = event("recoveryDone", actor)
  /**
   * The parameter named event hides the method, so this.event is needed here and in the two
   * persist callbacks.
   */
  override def recoveryFailed(actor: ActorRef, cause: Throwable, event: Any): Unit = this.event("recoveryFailed", actor, cause.getMessage)
  override def persistFailed(actor: ActorRef, cause: Throwable, event: Any, sequenceNr: Long): Unit =
    this.event("persistFailed", actor, s"$event $sequenceNr ${cause.getMessage}")
  override def persistRejected(actor: ActorRef, cause: Throwable, event: Any, sequenceNr: Long): Unit =
    this.event("persistRejected", actor, s"$event $sequenceNr ${cause.getMessage}")
  override def recoveryPermitterStatus(permitter: ActorRef, used: Int, maxPending: Int, pending: Int): Unit =
    // Printed with no path filter and no tag.
    println(s"event recoveryPermitterStatus $used $maxPending $pending")
  override def routerActorReceived(actor: ActorRef, dispatcher: MessageDispatcher): AnyRef = {
    event("routerActorReceived", actor)
    // Returns the tag as the context value; routerActorCompleted prints whatever context it
    // receives.
    tag
  }
  override def routerActorCompleted(actor: ActorRef, context: AnyRef, dispatcher: MessageDispatcher): Unit =
    event("routerActorCompleted", actor, context)
}

object RecordingActorInstrumentation {
  /**
   * Factory that takes the metadata and makes a new instance on each call.
   */
  def create(metadata: ActorMetadata): ActorInstrumentation = new RecordingActorInstrumentation(metadata)
}
