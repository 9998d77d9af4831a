package akka.stream.impl.fusing;

import scala.util.Try;

/**
 * Its futureCompleted replaces that of mapAsyncUnordered's stage logic, whose own is kept as
 * futureCompletedOriginal: the hook where a completed future's result enters the stage.
 */
public abstract class MapAsyncUnordered$$anon$1 {

    private void futureCompletedOriginal(Try<Object> result) {
    }

    public void futureCompleted(Try<Object> result) {
        futureCompletedOriginal(result);
    }
}
