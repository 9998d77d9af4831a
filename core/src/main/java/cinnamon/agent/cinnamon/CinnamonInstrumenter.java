/*
 * Registers a filter for classes under one package prefix that builds the client and server Akka
 * HTTP transformers once, on the first class it is asked about, for the detected Akka HTTP and
 * Scala versions. The filter picks version-specific data and passes a transformer builder through
 * each adder in list order. It then returns the collected mappings, and every later call returns
 * the empty list. An exception during setup is logged and leaves those classes uninstrumented.
 */
package cinnamon.agent.cinnamon;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.client.RequestInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.server.EndpointInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;

public class CinnamonInstrumenter {

  public static final TransformerFilterAdder instance = agentBuilder ->
      agentBuilder.filterStartsWith("com/calvotor/cinnamon/akka/http/scaladsl",
          new CinnamonTransformerFilter(Arrays.asList(
              EndpointInstrumenter.instance,
              RequestInstrumenter.instance
          )));

  public static class CinnamonTransformerFilter implements AgentBuilder.TransformerFilter {
    private static final Logger LOG = CoreAgent.getLog(CinnamonTransformerFilter.class.getSimpleName());
    private final List<TransformerAdder<ClassBytesLoader>> transformerAdders;

    public CinnamonTransformerFilter(List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
      this.transformerAdders =  transformerAdders;
    }

    /**
     * Set after the first call, whether setup succeeded or failed. As a result, version detection
     * and transformer building run at most once per filter instance, and every later class gets
     * the empty list from this filter.
     */
    private boolean hasDecided = false;

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
      if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;

      // Starts as the empty list and is replaced only after all adders have run, so an exception
      // anywhere below yields no transformers rather than a partial set.
      List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> result = AgentBuilder.EMPTY_TRANSFORMER_LIST;
      try {
        AkkaHttpInstrumenter.AkkaHttpInstrumenterData akkaHttpInstrumenterData =
                AkkaHttpInstrumenter.AkkaHttpInstrumenterData.selectFor(
                        AkkaHttpInstrumenter.getAkkaHttpVersion(resources),
                        ScalaInstrumenter.getScalaVersion(resources)
                );

        AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();
        for (TransformerAdder<ClassBytesLoader> transformerAdder : transformerAdders) {
          // Each adder returns the builder handed to the next, so the endpoint adder's
          // transformers are added before the request adder's.
          transformerBuilder = transformerAdder.addTransformers(transformerBuilder, akkaHttpInstrumenterData);
        }
        result = transformerBuilder.getTransformers();
      }
      catch (Exception e) {
        LOG.warn("Failed to set up Cinnamon Akka HTTP instrumentation. Not instrumenting classes!", e);
      }

      // Reached on success and on failure alike, so a failed setup is not retried for later
      // classes.
      hasDecided = true;

      return result;
    }
  }
}
