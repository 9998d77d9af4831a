/*
 * Decides whether a site should be instrumented by looking for a marker method in a class file
 * read from the resources. It returns false when that class file is absent or already declares the
 * method, and true otherwise. MethodChecker does the method lookup.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class InstrumentationChecker {

    public static boolean shouldInstrument(final String site, final String instSource, final String instrumentedMethodSig, final Resources resources,
                                           final Logger logger) throws IOException {
        logger.debug(() -> "Checking pre-instrumentation with " + instSource + " " + instrumentedMethodSig);
        final InputStream source = resources.getResourceAsStream(instSource + ".class");
        if (source == null) {
            // A missing class file skips the site and throws nothing; an IOException from reading
            // the class does propagate.
            logger.debug(() -> "Skipping " + site + " since we could not find " + instSource);
            return false;
        } else {
            final ClassReader classReader;
            // The resource stream closes as soon as ClassReader has read all its bytes, on either
            // path.
            try (InputStream in = source) {
                classReader = new ClassReader(in);
            }
            // The signature must be the method name followed by its descriptor, such as "run()V",
            // because MethodChecker compares against name plus desc.
            if (MethodChecker.containsMethod(classReader, instrumentedMethodSig)) {
                logger.warn("Found pre-instrumented version of " + site + ". Not instrumenting classes!");
                return false;
            } else {
                return true;
            }
        }
    }

}
