/*
 * Reports a node quarantine to the remote instrumentation after the provider's own quarantine has
 * run. Only an Artery transport is reported here, because InstrumentedRemoting reports classic
 * quarantines itself.
 */
package akka.remote

import akka.actor.{ ActorSystem, Address, DynamicAccess }
import akka.event.EventStream
import akka.remote.artery.ArteryTransport
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Its wrapper reports quarantines under Artery; classic Remoting reports its own.
 */
abstract class InstrumentedRemoteActorRefProvider(
  _systemName:    String,
  _settings:      ActorSystem.Settings,
  _eventStream:   EventStream,
  _dynamicAccess: DynamicAccess)
  extends RemoteActorRefProvider(_systemName, _settings, _eventStream, _dynamicAccess) {

  def aroundQuarantine(address: Address, uid: Option[Long], reason: String): Unit = {
    // The quarantine runs first, so if it throws, no report is made.
    quarantine(address, uid, reason)
    val system = transport.system
    // A missing uid is reported as 0, for example quarantine(addr, None, reason) reports uid 0.
    if (transport.isInstanceOf[ArteryTransport] && system.hasInstrumentation && system.instrumentation.isInstanceOf[RemoteInstrumentation])
      system.instrumentation.asInstanceOf[RemoteInstrumentation]
        .remoteNodeQuarantined(transport.defaultAddress, address, if (uid.isDefined) uid.get else 0L, reason)
  }
}
