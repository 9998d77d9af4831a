/*
 * Scans every MANIFEST.MF visible to the loader of CoreAgent once, when the singleton is built. It
 * records the versions of modules published under either of two vendor ids, keyed by title.
 * getVersion then prefers that per-module version over the akka-actor version passed in, and logs
 * a warning when the two differ.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * <p>This class parses the META-INF/MANIFEST.MF entries to see what versions of akka
 * modules are present on the classpath being instrumented.</p>
 *
 * <p>When a module's version differs from the akka-actor version, a warning is logged and the
 * module's own version is used.</p>
 */
public class AkkaManifestInfo {
    private static Logger LOG = CoreAgent.getLog(AkkaManifestInfo.class.getSimpleName());
    private static final String IMPL_TITLE = "Implementation-Title";
    private static final String IMPL_VERSION = "Implementation-Version";
    private static final String IMPL_VENDOR = "Implementation-Vendor-Id";
    private static final String IMPL_VENDOR_ID = "com.typesafe.akka";

    private static final String BUNDLE_NAME = "Bundle-Name";
    private static final String BUNDLE_VERSION = "Bundle-Version";
    private static final String BUNDLE_VENDOR = "Bundle-Vendor";
    private static final String BUNDLE_VENDOR_ID = "Calvotor Inc.";
    // singleton
    public static final AkkaManifestInfo INSTANCE = new AkkaManifestInfo();
    /**
     * Maps title to version; it is filled only in the constructor and only read afterwards.
     */
    private Map<String, Version> manifests;

    private AkkaManifestInfo() {
        manifests = new HashMap<>();
        try {
            // An IOException here or while reading any manifest ends the scan, keeping the entries
            // found so far.
            Enumeration<URL> resources = CoreAgent.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                try (InputStream input = resources.nextElement().openStream()) {
                    Manifest manifest = new Manifest(input);
                    Attributes attrs = manifest.getMainAttributes();

                    // Implementation-* attributes take precedence, and the Bundle-* ones are the
                    // fallback, chosen separately for each of title, version and vendor.
                    String title = attrs.getValue(new Attributes.Name(IMPL_TITLE)) != null
                            ? attrs.getValue(new Attributes.Name(IMPL_TITLE))
                            : attrs.getValue(new Attributes.Name(BUNDLE_NAME));
                    String implVersion = attrs.getValue(new Attributes.Name(IMPL_VERSION)) != null
                            ? attrs.getValue(new Attributes.Name(IMPL_VERSION))
                            : attrs.getValue(new Attributes.Name(BUNDLE_VERSION));
                    String vendor = attrs.getValue(new Attributes.Name(IMPL_VENDOR)) != null
                            ? attrs.getValue(new Attributes.Name(IMPL_VENDOR))
                            : attrs.getValue(new Attributes.Name(BUNDLE_VENDOR));

                    // Entries lacking a title or a version are skipped; a later manifest with the
                    // same title replaces an earlier one.
                    if (title != null && implVersion != null) {
                        if (IMPL_VENDOR_ID.equals(vendor) || BUNDLE_VENDOR_ID.equals(vendor)) {
                            manifests.put(title, new Version(implVersion));
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Could not read manifest information so using akka-actor version information when instrumenting code.", e);
        }
    }

    /**
     * The name must equal a manifest title; an unknown name falls back to actorVersion.
     */
    public Version getVersion(String name, Version actorVersion) {
        if (manifests.containsKey(name)) {
            // we have more specific version information for this module
            Version version = manifests.get(name);
            // Example: actorVersion 2.5 with a manifest entry of 2.6 logs the conflict and returns
            // 2.6; equal versions return without a warning.
            if (version.compareTo(actorVersion) != 0) {
                // warn about conflicting versions
                final StringBuilder buffer = new StringBuilder();
                buffer.append("Agent detected conflicting versions: akka-actor [");
                buffer.append(actorVersion.toString());
                buffer.append("] - ");
                buffer.append(name);
                buffer.append(" [");
                buffer.append(version.toString());
                buffer.append("]. Using [");
                buffer.append(version.toString());
                buffer.append("] when instrumenting the ");
                buffer.append(name);
                buffer.append(" module.");

                LOG.warn(
                        () -> {
                            return buffer.toString();
                        }
                );
            }
            return version;
        }
        // otherwise
        return actorVersion;
    }
}
