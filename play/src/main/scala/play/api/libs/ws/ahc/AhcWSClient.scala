package play.api.libs.ws.ahc

import cinnamon.instrument.play.ws.PlayWSInstrumentation

/**
 * Same-name copy of Play's Scala AhcWSClient: AhcWSClientInstrumenter adds getInstrumentation to it.
 */
class AhcWSClient(underlyingClient: StandaloneAhcWSClient) {
  def getInstrumentation(): PlayWSInstrumentation = underlyingClient.cnmInstrumentation
}
