package akka.remote

import akka.actor.{ Actor, ExtendedActorSystem }
import akka.remote.instrument.RemoteContext
import akka.remote.transport.AkkaPduCodec
import akka.util.ByteString
import cinnamon.agent.api.OriginalMethod

/**
 * Its wrapper lets the PDU codec find the system while it decodes; the context decoded stays for
 * the dispatch that follows in the same turn.
 */
abstract class InstrumentedEndpointReader extends Actor {

  def aroundTryDecodeMessageAndAck(pdu: ByteString): (Option[Ack], Option[AkkaPduCodec.Message]) = {
    RemoteContext.clearInbound()
    RemoteContext.localSystem.set(context.system.asInstanceOf[ExtendedActorSystem])
    try OriginalMethod.call[(Option[Ack], Option[AkkaPduCodec.Message])]() finally RemoteContext.localSystem.remove()
  }
}
