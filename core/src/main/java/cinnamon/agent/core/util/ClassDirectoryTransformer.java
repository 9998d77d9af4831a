/*
 * Applies a ClassTransformer to every .class file under a directory tree and writes back only the
 * files whose bytes changed. Other classes are resolved from the directory first and from the
 * given class loader second. Also turns a path-separated classpath string into URLs.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

public class ClassDirectoryTransformer {

    private static final Logger LOG = CoreAgent.getLog(ClassDirectoryTransformer.class.getSimpleName());

    public static void transform(Path classDirectory, ClassLoader baseClassLoader, AgentBuilder.ClassTransformer classTransformer) {
        try {
            final Resources resources = Resources.in(classDirectory).fallbackTo(Resources.in(baseClassLoader));

            Files.walkFileTree(classDirectory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    // The relative path gives the class name: com/x/Y.class under the root becomes
                    // com/x/Y, while a file named just .class has index 0 and is skipped.
                    final String classFile = classDirectory.relativize(path).toString();
                    final int classExtension = classFile.endsWith(".class") ? classFile.lastIndexOf(".class") : -1;
                    if (classExtension > 0) {
                        final String className = normalizeClassName(classFile.substring(0, classExtension));
                        // A read failure propagates out of the visitor and stops the whole walk,
                        // whereas a write failure below is logged and the walk continues.
                        final byte[] bytes = Files.readAllBytes(path);
                        final byte[] newBytes = classTransformer.transform(className, bytes, resources);
                        // only write back when the transformer produced new bytes
                        if (newBytes != bytes) {
                            try {
                                LOG.debug(() -> "Writing new class file to " + path);
                                Files.write(path, newBytes);
                            } catch (IOException e) {
                                LOG.error("Failed to write class file " + path, e);
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("Failed to transform class directory " + classDirectory, e);
        }
    }

    /**
     * Null yields an empty array; entries that are not valid paths or URLs are dropped instead of
     * failing the whole list.
     */
    public static URL[] classpathToUrls(String jarList) {
        if (jarList == null) {
            return new URL[0];
        } else {
            return Stream.of(jarList.split(File.pathSeparator)).flatMap(n -> {
                try {
                    URL url = Paths.get(n).toUri().toURL();
                    return Stream.of(url);
                } catch (MalformedURLException | InvalidPathException e) {
                    return Stream.empty();
                }
            }).toArray(n -> new URL[n]);
        }
    }

    /**
     * Converts the platform separator to '/', turning com\x\Y into com/x/Y on Windows, to match
     * the slash-separated names the transformer and filters compare against.
     */
    private static String normalizeClassName(String className) {
        if (File.separator.equals("/")) {
            return className;
        } else {
            return className.replace(File.separator, "/");
        }
    }

}
