package akka.dispatch

import akka.actor.ActorSystemImpl
import cinnamon.agent.api.OriginalMethod

/**
 * Its members are copied into MessageDispatcher, and its hooks inlined into the constructors of
 * MessageDispatcher, Dispatcher and CallingThreadDispatcher. They use public members only.
 */
abstract class InstrumentedMessageDispatcher extends MessageDispatcher {
  var _cnmInstrIdentity: AnyRef = _
  var _cnmInstrMetadata: AnyRef = _
  var _cnmSystem: ActorSystemImpl = _

  def configurator: MessageDispatcherConfigurator
  def shutdown(): Unit

  private def instrumented: Boolean = (_cnmSystem ne null) && _cnmSystem.hasInstrumentation

  /**
   * Inlined into MessageDispatcher's constructor: the system comes with the prerequisites.
   */
  def initializeSystem(): Unit = {
    val prerequisites = configurator.prerequisites
    if (prerequisites.isInstanceOf[DefaultDispatcherPrerequisitesExtension])
      _cnmSystem = prerequisites.asInstanceOf[DefaultDispatcherPrerequisitesExtension].system
  }

  def cnmDispatcherCreated(): Unit =
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation) _cnmSystem.instrumentation.dispatcherCreated(this)

  /**
   * A calling thread dispatcher has no executor of its own.
   */
  def callDispatcherStarted(): Unit =
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation) {
      _cnmSystem.instrumentation.dispatcherCreated(this)
      _cnmSystem.instrumentation.dispatcherStarted(this, _cnmSystem, null)
    }

  def aroundAddInhabitants(add: Long): Long = {
    val inhabitants = OriginalMethod.callLong()
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation) _cnmSystem.instrumentation.dispatcherUpdateEntries(this, inhabitants)
    inhabitants
  }

  /**
   * Called in place of shutdown where the dispatcher shuts itself down.
   */
  def aroundShutdown(): Unit = {
    shutdown()
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation) _cnmSystem.instrumentation.dispatcherStopped(this)
  }
}
