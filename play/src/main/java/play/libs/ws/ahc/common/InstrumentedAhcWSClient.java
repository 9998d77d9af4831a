package play.libs.ws.ahc.common;

import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.stream.ActorMaterializer;
import akka.stream.Materializer;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

/**
 * Finds the WS instrumentation of a client's actor system, creating it from the system's
 * play.ws.instrumentations on first use; the actor system keeps it.
 */
public final class InstrumentedAhcWSClient {

    private InstrumentedAhcWSClient() {
    }

    /**
     * Runs inside the clients' constructors, so it never throws: null means no instrumentation.
     */
    public static PlayWSInstrumentation findInstrumentation(Materializer materializer) {
        try {
            if (!(materializer instanceof ActorMaterializer)) {
                return null;
            }
            ActorSystem system = ((ActorMaterializer) materializer).system();
            ExtendedActorSystem extended = (ExtendedActorSystem) system;
            PlayWSInstrumentation instrumentation;
            synchronized (extended) {
                instrumentation = (PlayWSInstrumentation) extended.playWSInstrumentation();
                if (instrumentation == null) {
                    Config config = system.settings().config();
                    List<String> names = config.hasPath(PlayWSInstrumentation.CONFIG_PATH)
                        ? config.getStringList(PlayWSInstrumentation.CONFIG_PATH) : Collections.<String>emptyList();
                    instrumentation = PlayWSInstrumentation.create(names, system);
                    extended.playWSInstrumentation_$eq(instrumentation);
                }
            }
            return instrumentation != null && instrumentation.isEnabled() ? instrumentation : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
