/*
 * Picks the SPI implementation jars that match a detected Akka and Scala version pair and carries
 * them to the transformer adders. selectFor maps the pair to a jar list, or returns null after
 * logging a warning. The resulting object is passed as data to every adder, which reads the
 * versions from it, and its resourceTransformer lets instrumented classes also resolve classes
 * from the shared SPI jar.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public final class AkkaInstrumenterData extends ClassBytesLoader {

  private static final Logger LOG = CoreAgent.getLog(AkkaInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;

  /**
   * The jar names go to ClassBytesLoader; the two versions are kept for adders that choose method
   * descriptors by version.
   */
  public AkkaInstrumenterData(String[] jarNames, Version version, Version scalaVersion) {
    super(jarNames);
    this.version = version;
    this.scalaVersion = scalaVersion;
  }

  public String getSPIJarName() {
    return "akka-spi.jar";
  }

  public Version getVersion() {
    return version;
  }

  public Version getScalaVersion() {
    return scalaVersion;
  }

  public static AkkaInstrumenterData selectFor(final Version version, final Version scalaVersion) {
    AkkaInstrumenterData result = null;
    String[] jars = null;
    // Only Akka 2.3 or later on Scala 2.11 or later can get jars. Every branch that sets none
    // leaves jars null and ends in the unsupported warning below.
    if (version.compareTo(AkkaVersions.AKKA_23_VERSION) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_11) >= 0) {
      if (version.compareTo(AkkaVersions.AKKA_24_VERSION) < 0) {
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
          LOG.warn("This Cinnamon version does not support Akka 2.3.x. Please contact Calvotor support.");
        }
      } else if (version.compareTo(AkkaVersions.AKKA_26_VERSION) < 0) {
        // Example: Akka 2.4.12 on Scala 2.12 fails this check because it is above 2.4.10. It
        // passes the 2.4.14 bound and, being at least 2.12 but below 2.13, gets
        // akka2414-212-spi-impl.jar and akka2x-212-spi-impl.jar.
        if (version.compareTo(AkkaVersions.AKKA_2410_VERSION) <= 0) {
          if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
            jars = new String[]{"akka2410-spi-impl.jar", "akka2x-spi-impl.jar"};
          }
        } else if (version.compareTo(AkkaVersions.AKKA_2414_VERSION) <= 0) {
          if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
            jars = new String[]{"akka2414-spi-impl.jar", "akka2x-spi-impl.jar"};
          } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
            jars = new String[]{"akka2414-212-spi-impl.jar", "akka2x-212-spi-impl.jar"};
          }
        } else {
          // Above 2.4.14 and below 2.6, which covers 2.5.x, only the generic akka2x jar for the
          // Scala line is used; Scala 2.13 or later gets none.
          if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
            jars = new String[]{"akka2x-spi-impl.jar"};
          } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
            jars = new String[]{"akka2x-212-spi-impl.jar"};
          }
        }
      }
    }
    if (jars != null) {
      result = new AkkaInstrumenterData(jars, version, scalaVersion);
    } else {
      LOG.warn("Unsupported Akka version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Akka classes!");
    }

    return result;
  }

  public static AkkaInstrumenterData selectFor(final String version, final Version scalaVersion) {
    return selectFor(new Version(version), scalaVersion);
  }

  /**
   * Resources over akka-spi.jar alone. The initializer calls getSPIJarName, which returns a
   * constant, so it does not depend on fields set in the constructor body.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));

  /**
   * Leaves each transformation unchanged and only widens class lookup: anything not found in the
   * given resources is then looked up in the SPI jar.
   */
  public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
    @Override
    public AgentBuilder.Transformation transform(final String typeName, final AgentBuilder.Transformation transformation) throws Exception {
      return transformation;
    }

    @Override
    public Resources resources(final Resources resources) {
      return resources.fallbackTo(resourcesForSPI);
    }
  };

}
