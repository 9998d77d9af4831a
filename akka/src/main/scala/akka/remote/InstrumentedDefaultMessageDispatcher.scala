/*
 * Wraps the dispatch of one inbound classic-remoting message so the remote instrumentation sees it
 * from deserialization to completion. When the system's instrumentation is a
 * RemoteInstrumentation, the recipient and sender are stored per thread through RemoteContext
 * before the original dispatch runs. Afterwards, whether the dispatch returns or throws, the
 * completed report gets the payload and the dispatch context that the deserialization wrapper left
 * on the same thread.
 */
package akka.remote

import akka.actor.{ ActorRef, Address, ExtendedActorSystem, InternalActorRef }
import akka.event.MarkerLoggingAdapter
import akka.remote.WireFormats.SerializedMessage
import akka.remote.instrument.RemoteContext
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its wrapper hands the inbound message's recipient, sender and decoded context to the
 * deserialization, and reports the message completed once it is dispatched.
 */
abstract class InstrumentedDefaultMessageDispatcher(
  private val system: ExtendedActorSystem,
  provider:           RemoteActorRefProvider,
  log:                MarkerLoggingAdapter) {

  def aroundDispatch(recipient: InternalActorRef, recipientAddress: Address, serializedMessage: SerializedMessage, senderOption: ActorRef): Unit = {
    val remote =
      if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
        system.instrumentation.asInstanceOf[RemoteInstrumentation]
      else null
    // Without a remote instrumentation nothing is stored per thread, and the original dispatch
    // runs alone.
    if (remote eq null) OriginalMethod.callVoid()
    else {
      // This must come before the original call, because MessageSerializer.aroundDeserialize reads
      // the instrumentation, recipient and sender from these thread locals while that call runs.
      RemoteContext.startDispatch(remote, recipient, senderOption)
      // endDispatch in the finally clears every inbound thread local, so a failing dispatch leaves
      // nothing behind for the next message on this thread.
      try OriginalMethod.callVoid()
      finally remote.remoteMessageCompleted(recipient, RemoteContext.inboundPayload.get, senderOption, RemoteContext.endDispatch())
    }
  }
}
