/*
 * Decides, on the first matching type it sees, whether an Akka module is instrumented and with
 * which transformers. If the module check passes and the version pair is supported, it copies the
 * listed helper classes from the SPI jar into the resources. It then runs every transformer adder
 * in list order over one builder and wraps each resulting transformer so that it also resolves SPI
 * jar classes.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.stream.Collectors;

public final class AkkaTransformerFilter implements AgentBuilder.TransformerFilter {

  private static final Logger LOG = CoreAgent.getLog(AkkaTransformerFilter.class.getSimpleName());

  private final String moduleName;
  private final String checkClass;
  private final String checkMethod;
  private final List<TransformerAdder<AkkaInstrumenterData>> transformerAdders;
  private final List<String> instrumentationClasses;

  /**
   * Set at the end of the first call, whether instrumentation was set up, skipped or an exception
   * was caught. Later calls that see it return the empty list at once.
   */
  private volatile boolean hasDecided = false;

  public AkkaTransformerFilter(
      final String moduleName,
      final String checkClass,
      final String checkMethod,
      final List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
      final List<String> instrumentationClasses
  ) {
    this.moduleName = moduleName;
    this.checkClass = checkClass;
    this.checkMethod = checkMethod;
    this.transformerAdders = transformerAdders;
    this.instrumentationClasses = instrumentationClasses;
  }

  @Override
  public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(final Resources resources, final String typeName) {
    if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;

    List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> result = AgentBuilder.EMPTY_TRANSFORMER_LIST;
    try {
      if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {
        String akkaVersion = AkkaInstrumenter.getAkkaVersion(resources);
        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
        // The Scala version comes from the same resources. A null data means the pair is
        // unsupported, and selectFor has already logged why.
        final AkkaInstrumenterData data = AkkaInstrumenterData.selectFor(akkaVersion, ScalaInstrumenter.getScalaVersion(resources));
        if (data != null) {
          LOG.debug("Using " + data);
          for (String clsName : instrumentationClasses) {
            // Each named class is added under its own name, with bytes read from the SPI jar entry
            // named name + ".class".
            resources.addClass(clsName, JarJar.getResourceAsBytes(data.getSPIJarName(), clsName + ".class"));
          }
          for (TransformerAdder<AkkaInstrumenterData> adder : transformerAdders) {
            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
            builder = adder.addTransformers(builder, data);
          }
          // Each transformer also resolves classes from the SPI jar
          result = builder.getTransformers().stream().map(m -> new AgentBuilder.Mapping<>(m.name, m.value.copy(data.resourceTransformer.andThen(m.value.getTransformer())))).collect(Collectors.toList());
        } else {
          // No adder ran on this builder, so the result is whatever a fresh builder holds.
          result = builder.getTransformers();
        }
      }
    } catch (final Exception e) {
      LOG.error("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
    }

    hasDecided = true;
    return result;
  }
}
