package cinnamon.agent.core.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * `getResourceAsStream` and `getBytes` iterate over single jar files and return from the first jar that contains
 * the file. When the file is not found in any jar null is returned.
 */
public class ClassBytesLoader {
    /**
     * Order matters: the first jar that has a resource wins. With no jars, lookups return null or
     * an empty list.
     */
    private final String[] jarNames;

    public ClassBytesLoader(String... jarNames) {
        this.jarNames = jarNames;
    }

    /**
     * Takes an internal name such as "a/B" and looks up "a/B.class".
     */
    public InputStream getClassBytesAsStream(String className) {
        return getResourceAsStream(className + ".class");
    }

    public InputStream getResourceAsStream(String resourceName) {
        InputStream classInputStream = null;
        for (String jarName : jarNames) {
            classInputStream = JarJar.getResourceAsStream(jarName, resourceName);
            if (classInputStream != null) {
                break;
            }
        }
        return classInputStream;
    }

    public byte[] getClassBytes(String className) {
        return getBytes(className + ".class");
    }

    public byte[] getBytes(String resourceName) {
        byte[] classBytes = null;
        for (String jarName : jarNames) {
            classBytes = JarJar.getResourceAsBytes(jarName, resourceName);
            if (classBytes != null) {
                break;
            }
        }
        return classBytes;
    }

    // this currently can only be used with one prefix to search for when several jars are present as the method will
    // return the first non-empty list from the jars and ignore the others
    public List<String> getClassesStartingWith(String pathPrefix) {
        // Only the first jar with any match contributes; later jars are not searched.
        List<String> failandwin = new LinkedList<>();
        for (String jarName : jarNames) {
            if (failandwin.isEmpty()) {
                failandwin.addAll(JarJar.getClassesStartingWith(jarName, pathPrefix));
            } else {
                break;
            }
        }
        return failandwin;
    }

    @Override
    public String toString() {
        return "ClassBytesLoader(" + Arrays.toString(jarNames) + ")";
    }
}
