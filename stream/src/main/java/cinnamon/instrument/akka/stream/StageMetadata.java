package cinnamon.instrument.akka.stream;

import akka.stream.stage.GraphStageLogic;

/**
 * Stores one value per stage in the slot that the agent adds to it.
 */
public class StageMetadata {
    public static final StageMetadata DEFAULT = new StageMetadata();

    public void attachTo(GraphStageLogic stage, Object metadata) {
        stage.cnmMetadata_$eq(metadata);
    }

    public Object extractFrom(GraphStageLogic stage) {
        return stage.cnmMetadata();
    }

    /**
     * Returns the previous value and leaves null behind, so a second call returns null.
     */
    public Object removeFrom(GraphStageLogic stage) {
        final Object metadata = stage.cnmMetadata();
        stage.cnmMetadata_$eq(null);
        return metadata;
    }
}
