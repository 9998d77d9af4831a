/*
 * Replaces classic Remoting's send so that each outgoing message is reported on the sender's
 * thread. The context that the report returns travels inside the Send to the endpoint manager,
 * where the writer wrapper and RemoteContext.attach append it to the PDU. System messages and
 * ordinary messages go to different callbacks. Quarantines are reported after they take effect,
 * with 0 for a missing uid.
 */
package akka.remote

import akka.actor.{ Actor, ActorRef, Address, ExtendedActorSystem }
import akka.dispatch.sysmsg.SystemMessage
import akka.remote.EndpointManager.Send
import akka.util.OptionVal
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its send replaces that of classic Remoting: the message is reported as told to the remote actor
 * on the sender's thread, and the context goes with the Send. Its wrapper reports quarantines.
 */
abstract class InstrumentedRemoting(_system: ExtendedActorSystem, _provider: RemoteActorRefProvider)
  extends RemoteTransport(_system, _provider) {

  /**
   * send reads this once into a local, so the emptiness check and the tell use the same value even
   * if another thread changes the field.
   */
  @volatile private var endpointManager: Option[ActorRef] = None

  def send(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef): Unit = {
    val manager = endpointManager
    // A send made while no manager is set fails at once with a transport exception.
    if (manager.isEmpty) throw new RemoteTransportExceptionNoStackTrace("Attempted to send remote message but Remoting is not running.", null)
    val remote =
      if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
        system.instrumentation.asInstanceOf[RemoteInstrumentation]
      else null
    val send =
      // With no remote instrumentation, the Send carries no context, so attach later appends
      // nothing.
      if (remote eq null) new Send(message, senderOption, recipient, None)
      else if (message.isInstanceOf[SystemMessage])
        // A system message is reported through remoteSystemMessageSent; any other message counts
        // as a tell, with the sender or null.
        Send.instrumented(message, senderOption, recipient, remote.remoteSystemMessageSent(recipient, message.asInstanceOf[SystemMessage]))
      else Send.instrumented(message, senderOption, recipient, remote.remoteActorTold(recipient, message, senderOption.orNull))
    // The manager is told with the original sender, or with no sender when none was given.
    manager.get.tell(send, senderOption.getOrElse(Actor.noSender))
  }

  def aroundQuarantine(address: Address, uid: Option[Long], reason: String): Unit = {
    quarantine(address, uid, reason)
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      system.instrumentation.asInstanceOf[RemoteInstrumentation]
        .remoteNodeQuarantined(defaultAddress, address, if (uid.isDefined) uid.get else 0L, reason)
  }
}
