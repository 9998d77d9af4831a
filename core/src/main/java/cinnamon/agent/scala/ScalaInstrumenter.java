package cinnamon.agent.scala;

import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.ScalaVersionFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;

/**
 * Detects the application's Scala version on the first Scala class, for the areas that depend on
 * it; it installs no transformers itself.
 */
public final class ScalaInstrumenter {

    private static final ScalaVersionFilter FILTER = new ScalaVersionFilter(ScalaVersions.SCALA_2_12);

    public static final TransformerFilterAdder instance = builder -> builder.filterStartsWith("scala/", FILTER);

    private ScalaInstrumenter() {
    }

    public static Version getScalaVersion(Resources resources) {
        return FILTER.getScalaVersion(resources);
    }
}
