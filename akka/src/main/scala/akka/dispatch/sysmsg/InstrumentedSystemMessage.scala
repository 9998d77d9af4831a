package akka.dispatch.sysmsg

/**
 * Carries an instrumentation context along with the system message.
 */
class InstrumentedSystemMessage extends SystemMessage {
  /**
   * Java serialization skips this field, so a deserialized copy holds null.
   */
  @transient var cnmContext: AnyRef = null
}
