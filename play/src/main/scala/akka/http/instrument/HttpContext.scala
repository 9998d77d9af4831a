package akka.http.instrument

/**
 * Declares, for compiling the AkkaHttpServer copy only, the members of the Akka HTTP
 * instrumentation's HttpContext that it calls. Left out of the jars.
 */
object HttpContext {
  def setServerEndpointName(name: String): Unit = ()
  def clearServerEndpointName(): Unit = ()
}
