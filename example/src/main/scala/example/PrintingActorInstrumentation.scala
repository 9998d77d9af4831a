/*
 * A user-supplied actor instrumentation that prints lifecycle, dispatcher, message, stash,
 * failure, dead-letter and router callbacks to standard output. Actor events are filtered through
 * one helper so only actors under the user guardian appear; system and dispatcher events always
 * print. Dispatcher metadata is attached when a dispatcher is created and read back when it
 * starts. Tells return a string context, which later shows up in the received line; received and
 * router callbacks return null.
 */
package example

import akka.actor.{ ActorRef, ActorSystem }
import akka.dispatch.MessageDispatcher
import cinnamon.instrument.akka.{ ActorInstrumentation, DispatcherMetadata, EmptyActorInstrumentation }

import java.util.concurrent.ExecutorService

/**
 * A user's instrumentation: prints the callbacks of the example's own actors. The agent finds it
 * through akka.instrumentations and its static create method.
 */
class PrintingActorInstrumentation(dispatchers: DispatcherMetadata) extends EmptyActorInstrumentation {
  /**
   * Only paths whose first element is "user" count: /user/greeter has elements user and greeter,
   * while system actors are skipped.
   */
  private def user(actor: ActorRef): Boolean = actor.path.elements.headOption.contains("user")
  private def print(event: String, actor: ActorRef, detail: Any = ""): Unit =
    // path.name is the last element, for example greeter, or the generated name of a router's
    // routee.
    if (user(actor)) println(s"instrumentation: $event ${actor.path.name} $detail")

  override def systemStarted(system: ActorSystem): Unit = println(s"instrumentation: systemStarted ${system.name}")
  override def systemShutdown(system: ActorSystem): Unit = println(s"instrumentation: systemShutdown ${system.name}")
  override def dispatcherCreated(dispatcher: MessageDispatcher): Unit = {
    println(s"instrumentation: dispatcherCreated ${dispatcher.id}")
    // keeping metadata for a dispatcher asks for its executor to be reported
    dispatchers.attachTo(dispatcher, dispatcher.id)
  }
  override def dispatcherStarted(dispatcher: MessageDispatcher, system: ActorSystem, executor: ExecutorService): Unit =
    // Prints the metadata that dispatcherCreated attached to this same dispatcher.
    println(s"instrumentation: dispatcherStarted ${dispatchers.extractFrom(dispatcher)}")
  override def actorCreated(actor: ActorRef, dispatcher: MessageDispatcher): Unit = print("actorCreated", actor, dispatcher.id)
  override def actorStarted(actor: ActorRef): Unit = print("actorStarted", actor)
  override def actorScheduled(actor: ActorRef, dispatcher: MessageDispatcher): Unit = print("actorScheduled", actor)
  override def actorTold(receiver: ActorRef, message: Any, sender: ActorRef): AnyRef = {
    print("actorTold", receiver, message)
    // The returned string is this tell's context; actorReceived prints the context it is given,
    // for example "Bob (told Bob)".
    s"told $message"
  }
  override def actorReceived(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef = {
    print("actorReceived", actor, s"$message ($context)")
    // Returning null gives the received step no context of its own.
    null
  }
  override def actorCompleted(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = print("actorCompleted", actor, message)
  override def actorStashed(actor: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = print("actorStashed", actor, message)
  override def actorUnstashed(actor: ActorRef, message: Any, context: AnyRef): Unit = print("actorUnstashed", actor, message)
  override def actorStopped(actor: ActorRef): Unit = print("actorStopped", actor)
  override def eventActorFailure(actor: ActorRef, cause: Throwable): Unit = print("eventActorFailure", actor, cause.getMessage)
  override def eventDeadLetter(recipient: ActorRef, message: Any, sender: ActorRef): Unit = print("eventDeadLetter", recipient, message)
  /**
   * The null returned here is the context that InstrumentedRoutedActorCell later hands to
   * routerActorCompleted.
   */
  override def routerActorReceived(actor: ActorRef, dispatcher: MessageDispatcher): AnyRef = {
    print("routerActorReceived", actor)
    null
  }
}

object PrintingActorInstrumentation {
  /**
   * Each call builds a new instrumentation around the dispatcher metadata it is given.
   */
  def create(dispatchers: DispatcherMetadata): ActorInstrumentation = new PrintingActorInstrumentation(dispatchers)
}
