/*
 * Lets a remoting Send carry the instrumentation's context and a serialization start time. It also
 * keeps both of them when the send is copied, for instance to give it a seqOpt. The companion's
 * static helpers read and write these fields on any Send, and for a plain one they return
 * defaults.
 */
package akka.remote

import akka.actor.ActorRef
import akka.util.OptionVal

/**
 * Same-name copies of EndpointManager.Send and its companion, which replace the originals whole:
 * a send is not final, so that one that carries the instrumentation's context and the start of
 * its serialization can extend it, and copies keep both.
 */
private[remote] object EndpointManager {

  sealed trait RemotingCommand extends akka.actor.NoSerializationVerificationNeeded

  case class Send(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, seqOpt: Option[SeqNo] = None)
    extends RemotingCommand with HasSequenceNumber {

    override def toString: String = "Remote message " + senderOption + " -> " + recipient

    /**
     * This throws NoSuchElementException while seqOpt is still None, because it calls get on the
     * option.
     */
    def seq: SeqNo = seqOpt.get

    /**
     * An explicit copy stops the compiler from generating one. The generated copy would build a
     * plain Send and drop the context and the start time.
     */
    def copy(
      message:      Any                = message,
      senderOption: OptionVal[ActorRef] = senderOption,
      recipient:    RemoteActorRef      = recipient,
      seqOpt:       Option[SeqNo]       = seqOpt): Send = Send.copied(this, message, senderOption, recipient, seqOpt)
  }

  object Send {
    final class InstrumentedSend(
      message:      Any,
      senderOption: OptionVal[ActorRef],
      recipient:    RemoteActorRef,
      seqOpt:       Option[SeqNo],
      val context:  AnyRef) extends Send(message, senderOption, recipient, seqOpt) {
      /**
       * The field is volatile, so a start time written on one thread is visible to another thread
       * that reads it. 0 is its initial value, and also what getStartTime returns for a plain
       * Send.
       */
      @volatile var startTime: Long = 0L
    }

    def instrumented(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, context: AnyRef): Send =
      // A new instrumented send has no sequence number yet; it gets one only through copy.
      new InstrumentedSend(message, senderOption, recipient, None, context)

    def copied(send: Send, message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, seqOpt: Option[SeqNo]): Send =
      send match {
        case instrumented: InstrumentedSend =>
          val copy = new InstrumentedSend(message, senderOption, recipient, seqOpt, instrumented.context)
          // The start time is not a constructor parameter, so it is copied after construction.
          // Without this step, the copy would report 0.
          copy.startTime = instrumented.startTime
          copy
        case _ => new Send(message, senderOption, recipient, seqOpt)
      }

    /**
     * Plain sends yield null here, and setStartTime ignores them, so callers need not check the
     * type first.
     */
    def getContext(send: Send): AnyRef = send match {
      case instrumented: InstrumentedSend => instrumented.context
      case _                              => null
    }

    def getStartTime(send: Send): Long = send match {
      case instrumented: InstrumentedSend => instrumented.startTime
      case _                              => 0L
    }

    def setStartTime(send: Send, time: Long): Unit = send match {
      case instrumented: InstrumentedSend => instrumented.startTime = time
      case _                              =>
    }
  }
}
