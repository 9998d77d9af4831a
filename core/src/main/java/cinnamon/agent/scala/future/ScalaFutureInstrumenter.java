/*
 * Decides once, for type names starting with scala/, whether and how to instrument Scala Futures.
 * The filter checks the Promise$ companion class, reads the Scala version, picks version-specific
 * SPI jars through ScalaFutureInstrumenterData, registers the shared instrumentation classes from
 * the SPI jar, and lets TryInstrumenter and then PromiseInstrumenter add their transformations to
 * one builder. Each resulting transformer is prefixed with a resource step that puts the SPI jar
 * behind the normal resources. Later calls, including any after a failure, return the empty
 * transformer list.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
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

/**
 * Instruments scala.concurrent.impl.Promise to hook into the metadata context.
 */
public final class ScalaFutureInstrumenter {

    /**
     * The check method name and its Z descriptor match the cnmHasInstrumentation boolean that
     * PromiseInstrumenter adds to this same Promise$ class.
     */
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("scala/",
                    new ScalaFutureTransformerFilter("scala/concurrent/impl/Promise$", "cnmHasInstrumentation()Z",
                            Arrays.asList(TryInstrumenter.instance, PromiseInstrumenter.instance))
            );

    public static final class ScalaFutureTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(ScalaFutureTransformerFilter.class.getSimpleName());

        private final String checkClass;
        private final String checkMethod;
        /**
         * Set after the first filter call whatever its outcome, an exception included, so the
         * setup runs only once; volatile makes the new value visible to other class-loading
         * threads.
         */
        private volatile boolean hasDecided = false;
        private final List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders;

        public ScalaFutureTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
            if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                if (InstrumentationChecker.shouldInstrument("Scala Future", checkClass, checkMethod, resources, LOG)) {
                    Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
                    CoreAgent.getLog().info("Agent found Scala Futures version " + scalaVersion);
                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

                    // Null for Scala versions below 2.11 and from 2.13 on; then the freshly
                    // created builder, which no adder has touched, supplies the result.
                    ScalaFutureInstrumenterData data = ScalaFutureInstrumenterData.selectFor(scalaVersion);
                    if (data != null) {
                        LOG.debug("Using " + data);
                        // The shared SPI classes are registered before any adder runs.
                        addScalaFutureInstrumentationClasses(resources, data);
                        for (TransformerAdder<ScalaFutureInstrumenterData> adder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                            builder = adder.addTransformers(builder, data);
                        }
                        // Each mapping keeps its name, but its transformer becomes
                        // data.resourceTransformer followed by the adder's own transformer, so the
                        // SPI resource fallback is in place before that step.
                        transformers = builder.getTransformers().stream()
                                .map(mapping -> new AgentBuilder.Mapping<>(
                                        mapping.name, mapping.value.copy(data.resourceTransformer.andThen(mapping.value.getTransformer()))
                                )).collect(Collectors.toList());
                    } else transformers = builder.getTransformers();
                }
            } catch (Exception e) {
                // Failure leaves transformers at the empty list, and hasDecided still becomes true
                // below, so no later class retries the setup.
                LOG.warn("Failed to set up Scala Future instrumentation. Not instrumenting classes!", e);
            }
            hasDecided = true;
            return transformers;
        }
    }

    /**
     * Seven classes copied from the SPI jar into the resources, listed by internal name without
     * the .class suffix.
     */
    private static String[] scalaFutureInstrumentationClasses = {
            "cinnamon/instrument/scala/future/ScalaFutureMetadata",
            "cinnamon/instrument/scala/future/ScalaFutureInstrumentation",
            "cinnamon/instrument/scala/future/ScalaFutureInstrumentation$DisabledException",
            "cinnamon/instrument/scala/future/EmptyScalaFutureInstrumentation",
            "cinnamon/instrument/scala/future/NoScalaFutureInstrumentation",
            "cinnamon/instrument/scala/future/ScalaFutureEnsemble",
            "cinnamon/instrument/scala/future/ScalaFutureEnsemble$MultiScalaFutureMetadata",
    };

    private static void addScalaFutureInstrumentationClasses(Resources resources, ScalaFutureInstrumenterData data) {
        for (String className : scalaFutureInstrumentationClasses) {
            // The jar read here is always the one from getSPIJarName, not the per-version
            // implementation jars passed to the constructor.
            resources.addClass(className, JarJar.getResourceAsBytes(data.getSPIJarName(), className + ".class"));
        }
    }

    /**
     * Loads the Scala-version-specific SPI implementation jars for the Scala Future instrumentation.
     */
    public static final class ScalaFutureInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(ScalaFutureInstrumenterData.class.getSimpleName());

        private final Version scalaVersion;

        public ScalaFutureInstrumenterData(String[] jarNames, Version scalaVersion) {
            super(jarNames);
            this.scalaVersion = scalaVersion;
        }

        public String getSPIJarName() {
            return "scala-future-spi.jar";
        }

        public Version getScalaVersion() { return scalaVersion; }

        /**
         * Worked example: 2.11.x is at least 2.11 and below 2.12, giving the 2.11 jar; 2.12.x
         * gives the 2.12 jar; 2.10.x or 2.13.x leaves jarNames null, logs a warning and returns
         * null.
         */
        public static ScalaFutureInstrumenterData selectFor(Version version) {
            ScalaFutureInstrumenterData data = null;

            String[] jarNames = null;
            if (version.compareTo(ScalaVersions.SCALA_2_11) >= 0)
            {
                if (version.compareTo(ScalaVersions.SCALA_2_12) < 0)
                    jarNames = new String[]{"scala211x-future-spi-impl.jar"};
                else if (version.compareTo(ScalaVersions.SCALA_2_13) < 0)
                    jarNames = new String[]{"scala212x-future-spi-impl.jar"};
            }

            if (jarNames != null)
                data = new ScalaFutureInstrumenterData(jarNames, version);
            else
                LOG.warn("Unsupported Scala " + version + ". Not instrumenting the Scala Future classes!");
            return data;
        }

        /**
         * Initialized when the object is constructed, after super(jarNames), from the constant SPI
         * jar name; it is the fallback that resourceTransformer attaches.
         */
        private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Returns the transformation unchanged and only extends the resources, chaining
         * resourcesForSPI behind the given ones with fallbackTo.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }
}
