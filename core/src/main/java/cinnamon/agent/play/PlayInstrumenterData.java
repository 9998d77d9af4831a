package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

/**
 * Version-specific instrumentation data: the jars whose class bytes are loaded, plus the Play and
 * Scala versions they were picked for.
 */
public final class PlayInstrumenterData extends ClassBytesLoader {

    private static final Logger LOG = CoreAgent.getLog(PlayInstrumenterData.class.getSimpleName());

    private final Version version;
    private final Version scalaVersion;

    public PlayInstrumenterData(final String[] jars, Version version, Version scalaVersion) {
        super(jars);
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
     * Selects instrumentation data for the given Play and Scala versions. If there's
     * no data for the given Play version, a warning is logged and null is
     * returned. So usually this never fails with an exception, but will return
     * null to disable any instrumentation.
     *
     * @param version The found version of play
     * @param scalaVersion The scala version we're running
     * @return An instrumentation data set. See above for limitations.
     */
    public static PlayInstrumenterData selectFor(final Version version, final Version scalaVersion) {
        final PlayInstrumenterData ret;
        String[] jars = null;

        // Only Play 2.6 and newer is supported; older versions leave jars null.
        if (version.compareTo(PlayVersions.PLAY_26_VERSION) >= 0) {
            // Scala below 2.12 uses the base implementation jar, 2.12.x uses the 2.12 build, and
            // 2.13 or later falls through to unsupported, e.g. Play 2.6 on Scala 2.13 returns
            // null.
            if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
                jars = new String[]{"play-spi-impl.jar", "play-spi.jar"};
            } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                jars = new String[]{"play-212-spi-impl.jar", "play-spi.jar"};
            }
        }
        if (jars != null) {
            ret = new PlayInstrumenterData(jars, version, scalaVersion);
        } else {
            ret = null;
            LOG.warn("Unsupported Play version " + version
                    + " for Scala " + scalaVersion + ". Not instrumenting the Play classes!");
        }
        return ret;
    }
}
