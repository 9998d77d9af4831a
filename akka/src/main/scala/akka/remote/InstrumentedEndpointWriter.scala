package akka.remote

import akka.actor.{ Actor, ExtendedActorSystem }
import akka.remote.EndpointManager.Send
import akka.remote.instrument.RemoteContext
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its wrapper hands the send and the system to the PDU codec on this thread, and marks the start
 * of serialization when the instrumentation times it.
 */
abstract class InstrumentedEndpointWriter extends Actor {

  def aroundWriteSend(send: Send): Boolean = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation] &&
      system.instrumentation.asInstanceOf[RemoteInstrumentation].remoteSerializationTimingEnabled)
      Send.setStartTime(send, System.nanoTime)
    RemoteContext.localSystem.set(system)
    RemoteContext.localSend.set(send)
    try OriginalMethod.callBoolean() finally {
      RemoteContext.localSystem.remove()
      RemoteContext.localSend.remove()
    }
  }
}
