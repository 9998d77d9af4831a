package akka.actor;

/**
 * Same-name copy of ActorRefWithCell, read as bytes only: every ref with a cell gets the metadata
 * that ActorMetadata reads and writes.
 */
public abstract class ActorRefWithCell extends InternalActorRef {
    Object metadata;

    public abstract Cell underlying();

    public Object metadata() {
        return metadata;
    }

    public void metadata_$eq(Object metadata) {
        this.metadata = metadata;
    }
}
