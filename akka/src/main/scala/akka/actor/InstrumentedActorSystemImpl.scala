package akka.actor

import akka.actor.setup.ActorSystemSetup
import akka.event.Logging
import cinnamon.instrument.akka.{ ActorInstrumentation, NoActorInstrumentation }
import com.typesafe.config.Config

import scala.concurrent.ExecutionContext

/**
 * Its members are copied into ActorSystemImpl: the system creates its instrumentation while it is
 * constructed, and reports its start once the extensions are loaded.
 */
abstract class InstrumentedActorSystemImpl(
  name: String,
  applicationConfig: Config,
  classLoader: ClassLoader,
  defaultExecutionContext: Option[ExecutionContext],
  guardianProps: Option[Props],
  setup: ActorSystemSetup)
  extends ActorSystemImpl(name, applicationConfig, classLoader, defaultExecutionContext, guardianProps, setup) {

  var hasInstrumentation: Boolean = false
  var instrumentation: ActorInstrumentation = null
  var cnmSelfAddress: Address = null

  /**
   * Runs in the constructor once the settings, the dynamic access and the event stream exist. The
   * instrumentations are named in "akka.instrumentations".
   */
  def initializeInstrumentation(): Unit = {
    val config = settings.config
    val names =
      if (config.hasPath("akka.instrumentations")) config.getStringList("akka.instrumentations")
      else java.util.Collections.emptyList[String]()
    val created = ActorInstrumentation.create(names, dynamicAccess, name, config, eventStream)
    instrumentation = if (created ne null) created else NoActorInstrumentation.create()
    hasInstrumentation = instrumentation.isEnabled
  }

  /**
   * Runs at the end of loadExtensions, when the system has started.
   */
  def callActorSystemStarted(): Unit = {
    cnmSelfAddress = provider.getDefaultAddress
    if (hasInstrumentation) {
      val listener = new InstrumentationEventStreamListener(this)
      eventStream.subscribe(listener, classOf[UnhandledMessage])
      eventStream.subscribe(listener, classOf[DeadLetter])
      eventStream.subscribe(listener, classOf[Logging.Warning])
      eventStream.subscribe(listener, classOf[Logging.Error])
      instrumentation.systemStarted(this)
      registerOnTermination(new InstrumentationOnTerminationRunnable(this))
    }
  }
}
