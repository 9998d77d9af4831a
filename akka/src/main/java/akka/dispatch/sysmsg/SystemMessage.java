package akka.dispatch.sysmsg;

/**
 * Same-name copy of the sealed trait SystemMessage, read as bytes only: every system message gets
 * a context slot. Being Java, it lets InstrumentedSystemMessage implement it.
 */
public interface SystemMessage {
    Object cnmContext();

    void cnmContext_$eq(Object context);
}
