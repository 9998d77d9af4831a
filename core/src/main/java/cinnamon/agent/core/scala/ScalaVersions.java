package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

/**
 * Scala binary versions kept as shared constants; the private constructor means it is never
 * instantiated.
 */
public final class ScalaVersions {

    public static final Version SCALA_2_11 = new Version("2.11");

    public static final Version SCALA_2_12 = new Version("2.12");

    public static final Version SCALA_2_13 = new Version("2.13");

    private ScalaVersions() {
    }

}
