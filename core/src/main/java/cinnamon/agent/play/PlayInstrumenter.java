/*
 * Decides once, on the first class whose name starts with "play/", whether to instrument Play, and
 * if so collects transformers for the Akka HTTP server, handler definitions and the WS client. The
 * decision needs a marker method on AkkaHttpServer, the Play version read from a constant in
 * PlayVersion$, and the Scala version. Those versions pick a PlayInstrumenterData, which every
 * adder receives together with a shared builder. After that first call, every later call returns
 * the empty transformer list, whatever the outcome.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ConstantAssignmentChecker;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.play.api.routing.HandlerDefInstrumenter;
import cinnamon.agent.play.core.server.AkkaHttpServerInstrumenter;
import cinnamon.agent.play.libs.ws.ahc.AhcWSClientInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class PlayInstrumenter {

    private static final String FILTER_PREFIX = "play/";

    // Class and method that are checked before deciding to instrument.
    private static final String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";
    private static final String EXECUTE_HANDLER_ORIGINAL_METHOD = "executeHandler$$original(Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";

    /**
     * The adders run in list order, so server transformers go into the builder before
     * handler-definition and WS client ones.
     */
    public static final TransformerFilterAdder instance = builder ->
        builder.filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(AKKA_HTTP_SERVER, EXECUTE_HANDLER_ORIGINAL_METHOD, Arrays.asList(
                AkkaHttpServerInstrumenter.instance,
                HandlerDefInstrumenter.instance,
                AhcWSClientInstrumenter.instance)));

    public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

        private final static Logger LOG = CoreAgent.getLog();

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;
        /**
         * volatile so a decision made on one thread is seen by filter calls on other threads.
         */
        private volatile boolean hasDecided = false;

        public AkkaHttpTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<PlayInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String matchedClass) {

            // Transformers are handed out by at most one call; classes matched later get nothing
            // from this filter.
            if (hasDecided) {
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }

            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> ret = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                // When the marker class or method is absent, ret stays the empty list and nothing
                // is instrumented.
                if (InstrumentationChecker.shouldInstrument("Play", checkClass, checkMethod, resources, LOG)) {
                    Version playVersion = PlayInstrumenter.getPlayVersion(resources);
                    LOG.info("Agent found Play version " + playVersion);

                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    // selectFor returns null for Play below 2.6 or Scala 2.13 and above; the
                    // adders are then skipped and the untouched builder's transformers are
                    // returned.
                    PlayInstrumenterData data = PlayInstrumenterData.selectFor(playVersion, ScalaInstrumenter.getScalaVersion(resources));
                    if (data != null) {
                        LOG.debug("Using " + data);
                        // Each adder gets the builder returned by the previous one, so the adders'
                        // results accumulate into one chain.
                        for (final TransformerAdder adder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                            builder = adder.addTransformers(builder, data);
                        }
                    }
                    ret = builder.getTransformers();
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable version constant, leaves ret as the empty
                // list.
                LOG.warn("Failed to set up Play HTTP instrumentation. Not instrumenting classes!", e);
            }
            // Set even after an exception, so a failed setup is not retried for later classes.
            hasDecided = true;
            return ret;
        }
    }

    public static Version getPlayVersion(Resources resources) throws IOException {
        // Reads the String assigned to the field current inside the constructor of
        // play/core/PlayVersion$, found through resources; an IOException propagates to filter's
        // catch.
        String value = ConstantAssignmentChecker.getValue(String.class, resources, "play/core/PlayVersion$.class", "<init>", "current");
        return new Version(value);
    }

}
