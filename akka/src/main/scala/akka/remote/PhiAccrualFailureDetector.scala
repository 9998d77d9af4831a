package akka.remote

import java.util.concurrent.atomic.AtomicReference

import akka.actor.{ AddressFromURIString, ExtendedActorSystem }
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Same-name copy of PhiAccrualFailureDetector, read as bytes only: a detector knows its system,
 * and each phi it computes for the node it watches is reported with the mean heartbeat interval.
 * The private members are declared for the wrapper; the real ones are used.
 */
class PhiAccrualFailureDetector {
  var cnmSystem: ExtendedActorSystem = _
  var address: String = _

  private case class State(history: HeartbeatHistory, timestamp: Option[Long])
  private val state = new AtomicReference[State]()

  private def phi(timestamp: Long): Double = 0.0

  def aroundPhi(timestamp: Long): Double = {
    val value = phi(timestamp)
    val system = cnmSystem
    if ((system ne null) && (address ne null) && system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      system.instrumentation.asInstanceOf[RemoteInstrumentation]
        .remotePhiAccrualValue(system.cnmSelfAddress, AddressFromURIString(address), value, state.get.history.mean)
    value
  }
}
