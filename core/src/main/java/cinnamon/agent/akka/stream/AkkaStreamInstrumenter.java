/*
 * Decides once whether Akka Streams gets instrumented and, if so, builds the list of transformers
 * for classes under akka/stream/. On its first call the filter checks Materializer for
 * cnmHasInstrumentation()Z, reads the Akka and Scala versions, and asks selectFor for a data
 * object that names an SPI implementation jar. It then copies the shared SPI classes into the
 * resources and runs the nine adders in order on one builder. Each resulting transformer is
 * wrapped so its resources also fall back to the SPI jar.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaInstrumenter;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.Transformation;
import cinnamon.agent.core.util.AgentBuilder.Transformer;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class AkkaStreamInstrumenter {

  public static final TransformerFilterAdder instance =
      builder ->
          builder.filterStartsWith(
              "akka/stream/",
              new AkkaStreamTransformerFilter(
                  "akka/stream/Materializer",
                  "cnmHasInstrumentation()Z",
                  Arrays.asList(
                      MaterializerInstrumenter.instance,
                      PhasedFusingActorMaterializerInstrumenter.instance,
                      GraphStageInstrumenter.instance,
                      BoundaryEventInstrumenter.instance,
                      BatchingActorInputBoundaryInstrumenter.instance,
                      BufferInstrumenter.instance,
                      GraphInterpreterInstrumenter.instance,
                      MapAsyncInstrumenter.instance,
                      MapAsyncUnorderedInstrumenter.instance)));

  /**
   * hasDecided is set at the end of every filter call that gets past the first check, whether
   * setup succeeded, was skipped or threw. Because of that, only the first call does the work, and
   * later calls return AgentBuilder.EMPTY_TRANSFORMER_LIST.
   */
  public static final class AkkaStreamTransformerFilter implements TransformerFilter {
    private static final Logger LOG =
        CoreAgent.getLog(AkkaStreamTransformerFilter.class.getSimpleName());
    /**
     * Volatile, so a true value written by one class-loading thread is seen by the others.
     */
    private volatile boolean hasDecided = false;

    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders;

    public AkkaStreamTransformerFilter(
        String checkClass,
        String checkMethod,
        List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders) {
      this.checkClass = checkClass;
      this.checkMethod = checkMethod;
      this.transformerAdders = transformerAdders;
    }

    @Override
    public List<AgentBuilder.Mapping<TransformerMatcher>> filter(
        Resources resources, String className) {
      // This code optimizes that filter is only called passed this point until we have decided if
      // Akka Streams shall be instrumented.
      if (hasDecided) {
        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
      }

      // The list stays empty when shouldInstrument answers no or when setup throws.
      List<Mapping<TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
      try {
        if (InstrumentationChecker.shouldInstrument(
            "Akka Streams", checkClass, checkMethod, resources, LOG)) {
          // The Akka version stays a string here; selectFor parses it into a Version.
          String akkaVersionString = AkkaInstrumenter.getAkkaVersion(resources);
          Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
          CoreAgent.getLog().info("Agent found Akka Streams version " + akkaVersionString);
          TransformerBuilder builder = new TransformerBuilder.Default();

          AkkaStreamInstrumenterData data =
              AkkaStreamInstrumenterData.selectFor(akkaVersionString, scalaVersion);
          // selectFor returns null for an unsupported Akka and Scala pair. In that case no adder
          // runs, and the fresh builder's list is returned without the SPI wrapping.
          if (data != null) {

            LOG.debug("Using " + data);
            // This copies the SPI classes into the resources before the adders run.
            addAkkaStreamInstrumentationClasses(resources, data);

            // Each adder receives the builder returned by the previous one, so the transformers
            // accumulate in the order of transformerAdders.
            for (TransformerAdder<AkkaStreamInstrumenterData> ta : transformerAdders) {
              LOG.trace(() -> "Adding instrumentation " + ta.getClass().getSimpleName());
              builder = ta.addTransformers(builder, data);
            }

            // we should have classes available from SPI instrumentation, so wrap them, such that
            // they are found, if listed
            list =
                builder.getTransformers().stream()
                    .map(
                        mapping ->
                            new AgentBuilder.Mapping<>(
                                mapping.name,
                                mapping
                                    .value
                                    .copy(
                                        data.resourceTransformer.andThen(
                                            mapping.value.getTransformer()))))
                    .collect(Collectors.toList());
          } else {
            list = builder.getTransformers();
          }
        }
      } catch (Exception e) {
        // A failure leaves list empty, so no Akka Streams class is transformed. hasDecided is
        // still set below, so setup is not retried.
        LOG.warn("Failed to set up Akka Streams instrumentation. Not instrumenting classes!", e);
      }

      hasDecided = true;
      return list;
    }
  }

  /**
   * Internal names of the classes copied from the SPI jar. Nested classes such as
   * $DisabledException are listed separately because each compiles to its own class file.
   */
  private static String[] AkkaStreamInstrumentationClasses =
      new String[] {
        "cinnamon/instrument/akka/stream/StageMetadata",
        "cinnamon/instrument/akka/stream/ConnectionMetadata",
        "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation",
        "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation$DisabledException",
        "cinnamon/instrument/akka/stream/EmptyAkkaStreamInstrumentation",
        "cinnamon/instrument/akka/stream/NoAkkaStreamInstrumentation",
        "cinnamon/instrument/akka/stream/AkkaStreamEnsemble",
        "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiStageMetadata",
        "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiConnectionMetadata"
      };

  private static void addAkkaStreamInstrumentationClasses(
      Resources resources, AkkaStreamInstrumenterData data) {
    for (String clsName : AkkaStreamInstrumentationClasses) {
      resources.addClass(
          clsName, JarJar.getResourceAsBytes(data.getSPIJarName(), clsName + ".class"));
    }
  }

  /**
   * Holds the parsed versions that the adders use to pick descriptors. It passes the chosen
   * implementation jar names to ClassBytesLoader.
   */
  public static final class AkkaStreamInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG =
        CoreAgent.getLog(AkkaStreamInstrumenterData.class.getSimpleName());

    private final Version akkaVersion;
    private final Version scalaVersion;

    public AkkaStreamInstrumenterData(String[] jarNames, Version akkaVersion, Version scalaVersion) {
      super(jarNames);
      this.akkaVersion = akkaVersion;
      this.scalaVersion = scalaVersion;
    }

    public String getSPIJarName() {
      return "akka-stream-spi.jar";
    }

    public Version getAkkaVersion() {
      return akkaVersion;
    }

    public Version getScalaVersion() {
      return scalaVersion;
    }

    /**
     * Supported pairs are Akka at or above AKKA_25_VERSION with Scala from SCALA_2_11 up to but
     * not including SCALA_2_13. Example: Scala 2.12.8 is not below SCALA_2_12 but is below
     * SCALA_2_13, so it gets akka-stream-212-spi-impl.jar. Scala 2.13, or Akka below
     * AKKA_25_VERSION, leaves jarNames null, which logs a warning and returns null.
     */
    public static AkkaStreamInstrumenterData selectFor(
        String akkaVersionString, Version scalaVersion) {
      AkkaStreamInstrumenterData data = null;
      String[] jarNames = null;
      Version akkaVersion = new Version(akkaVersionString);

      if (akkaVersion.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0) {
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_11) >= 0) {
          if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
            jarNames = new String[] {"akka-stream-spi-impl.jar"};
          } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
            jarNames = new String[] {"akka-stream-212-spi-impl.jar"};
          }
        }
      }

      if (jarNames != null) {
        data = new AkkaStreamInstrumenterData(jarNames, akkaVersion, scalaVersion);
      } else {
        LOG.warn(
            "Unsupported Akka Streams version "
                + akkaVersionString
                + " for Scala "
                + scalaVersion
                + ". Not instrumenting the Akka Streams classes!");
      }

      return data;
    }

    /**
     * Resources backed only by akka-stream-spi.jar, built once per data object and shared by every
     * wrapped transformer.
     */
    private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
    /**
     * Returns the transformation unchanged and only extends the resources with
     * fallbackTo(resourcesForSPI). The filter puts it in front of each transformer with andThen.
     */
    public Transformer resourceTransformer =
        new Transformer() {
          @Override
          public Transformation transform(String typeName, Transformation transformation)
              throws Exception {
            return transformation;
          }

          @Override
          public Resources resources(Resources resources) {
            return resources.fallbackTo(resourcesForSPI);
          }
        };
  }
}
