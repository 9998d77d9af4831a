package play.api.routing

/**
 * Same-name copy of Play's HandlerDef: HandlerDefInstrumenter gives each route definition its
 * endpoint name, its verb and path, once when it is made.
 */
class HandlerDef(val verb: String, val path: String) {
  var cnmEndpointName: String = _

  def cnmInitializeEndpointName(): Unit = cnmEndpointName = verb + " " + path
}
