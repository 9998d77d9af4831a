/*
 * Sets up Akka HTTP instrumentation from a filter registered for class names starting with
 * akka/http. On its first call, the filter checks whether instrumentation should apply. It reads
 * the Akka HTTP version from the library's Version$ class and selects jar data for that version
 * and the Scala version. It then copies the support classes into resources and lets each listed
 * adder register transformers on one builder. After that first call, the filter returns an empty
 * list, so the whole check and setup runs once rather than per class.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.ConstantAssignmentChecker;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Adds HTTP instrumentation if Akka HTTP is detected.
 */
public final class AkkaHttpInstrumenter {
  private static final String FILTER_PREFIX = "akka/http";
  private static final String SCALADSL_HTTPEXT = "akka/http/scaladsl/HttpExt";

  /**
   * Adder order matters because each adder receives the builder returned by the previous one.
   */
  public static final TransformerFilterAdder instance = builder -> {
    return builder.filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(SCALADSL_HTTPEXT,
        "cnmHasInstrumentation()Z",

        Arrays.asList(
            HttpMessageInstrumenter.instance,
            HttpExtInstrumenter.instance,
            PoolInterfaceActorInstrumenter.instance,
            PoolGatewayInstrumenter.instance,
            HttpServerBluePrintInstrumenter.instance,
            PathMatcherInstrumenter.instance,
            FastFutureInstrumenter.instance
            )));
  };

  /**
   * Makes a single decision for all Akka HTTP classes and hands out the collected transformers
   * from that call alone.
   */
  public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

      private static final Logger LOG = CoreAgent.getLog();

      /**
       * Volatile, so a decision made while loading a class on one thread is seen by class loads on
       * other threads.
       */
      private volatile boolean hasDecided = false;
      private final String checkClass;
      private final String checkMethod;
      private final List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders;

      public AkkaHttpTransformerFilter(final String checkClass, final String checkMethod,
          final List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders) {
        this.checkClass = checkClass;
        this.checkMethod = checkMethod;
        this.transformerAdders = transformerAdders;
      }

      @Override
      public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(
          Resources resources, String className) {
        // Once decided, later calls skip every check and return the shared empty list.
        if (this.hasDecided) {
          return AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }

        // Starts empty, so a negative check or an exception thrown inside the try yields no
        // transformers.
        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
        try {
          // checkMethod here is cnmHasInstrumentation()Z, which shares its name with the boolean
          // field that HttpExtInstrumenter adds to HttpExt.
          if (InstrumentationChecker.shouldInstrument("Akka HTTP", checkClass, checkMethod, resources, LOG)) {
            final Version akkaHttpVersion = getAkkaHttpVersion(resources);
            LOG.info("Agent found Akka HTTP version: " + akkaHttpVersion);

            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
            final AkkaHttpInstrumenterData data = AkkaHttpInstrumenterData.selectFor(akkaHttpVersion, ScalaInstrumenter.getScalaVersion(resources));
            // Null means an unsupported Akka HTTP or Scala version. No classes are added and no
            // adder runs, yet the untouched builder's transformers are still returned below.
            if (data != null) {
              LOG.debug("Using " +  data);
              // Support classes go into resources from the selected jars before any adder
              // registers its transformers.
              addAkkaHttpInstrumentationClasses(resources, data);
              for (TransformerAdder<AkkaHttpInstrumenterData> transformerAdder : transformerAdders) {
                LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
                builder = transformerAdder.addTransformers(builder, data);
              }
            }

            transformers = builder.getTransformers();
          }
        } catch (Exception e) {
          LOG.warn(
              "Failed to set up Akka HTTP instrumentation. Not instrumenting classes!", e);
        }

        // Set on every outcome, including failure or an unsupported version, so the check is not
        // repeated for later akka/http classes.
        this.hasDecided = true;

        return transformers;
      }
  }

  /**
   * Reads the String constant that the constructor of akka/http/Version$ assigns to the field
   * current, then parses it into a Version.
   */
  public static Version getAkkaHttpVersion(Resources resources) throws IOException {
    final String versionString = ConstantAssignmentChecker.getValue(String.class, resources, "akka/http/Version$.class", "<init>", "current");
    return new Version(versionString);
  }

  // Selects the instrumentation jars matching the Akka HTTP and Scala versions
  public static final class AkkaHttpInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG = CoreAgent.getLog(AkkaHttpInstrumenterData.class.getName());

    /**
     * Inclusive lower bound: 10.0.7 itself is accepted.
     */
    private static final Version MINIMUM_VERSION_AKKA_HTTP = new Version("10.0.7");

    private final Version version;
    private final Version scalaVersion;

    public AkkaHttpInstrumenterData(final String[] jarNames, final Version version,
        final Version scalaVersion) {
      super(jarNames);

      this.version = version;
      this.scalaVersion = scalaVersion;
    }

    public Version getVersion() {
      return version;
    }

    public Version getScalaVersion() {
      return scalaVersion;
    }

    /**
     * Example: Akka HTTP 10.1.0 with Scala 2.12.8 passes both lower bounds, is not below 2.12 but
     * is below 2.13, and so gets the 212 jars. Scala 2.13 or later passes the first test but
     * neither branch, so jarNames stays null and null is returned. The warning names only the Akka
     * HTTP version even when the Scala version is the cause.
     */
    public static AkkaHttpInstrumenterData selectFor(Version version, Version scalaVersion) {
      AkkaHttpInstrumenterData data = null;
      String[] jarNames = null;
      if (version.compareTo(MINIMUM_VERSION_AKKA_HTTP) >= 0
          && scalaVersion.compareTo(ScalaVersions.SCALA_2_11) >= 0) {

        // Scala 2.11 selects akka-http-spi-impl.jar and Scala 2.12, for example 2.12.8,
        // akka-http-212-spi-impl.jar.
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
          // Each choice pairs a Scala-specific impl jar with the shared akka-http-spi.jar.
          jarNames = new String[] { "akka-http-spi-impl.jar", "akka-http-spi.jar" };
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
          jarNames = new String[] { "akka-http-212-spi-impl.jar", "akka-http-spi.jar" };
        }
      }

      // A null result makes the filter skip class copying and all adders.
      if (jarNames != null) {
        data = new AkkaHttpInstrumenterData(jarNames, version, scalaVersion);
      } else {
        LOG.warn("Unsupported Akka HTTP " + version + ". Not instrumenting the Akka HTTP classes!");
      }

      return data;
    }
  }

  // Adds the classes for our Akka HTTP instrumentation
  public static String[] akkaHttpInstrumentationClasses = new String[] {
      "cinnamon/instrument/akka/http/AkkaHttpInstrumentation",
      "cinnamon/instrument/akka/http/AkkaHttpInstrumentation$DisabledException",
      "cinnamon/instrument/akka/http/EmptyAkkaHttpInstrumentation",
      "cinnamon/instrument/akka/http/NoAkkaHttpInstrumentation",
      "cinnamon/instrument/akka/http/AkkaHttpEnsemble"
  };

  /**
   * Copies each listed class's bytes from the selected jars into resources under the same internal
   * name.
   */
  private static void addAkkaHttpInstrumentationClasses(final Resources resources,
      final AkkaHttpInstrumenterData data) {

    for (final String className : akkaHttpInstrumentationClasses) {
      resources.addClass(className, data.getClassBytes(className));
    }
  }
}
