/*
 * Abstracts where class bytes and resources come from and where generated classes go: a class
 * loader, a directory of class files, or a ClassBytesLoader. The static in(...) factories choose
 * which one. Callers pass class names in slash form, and ".class" is appended to make the resource
 * path. getClassBytes reads through getResourceAsStream unless a subclass overrides it. fallbackTo
 * chains two sources, so reads try the first and then the second, while writes and checks go to
 * the first only.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;

public abstract class Resources {
  public abstract InputStream getResourceAsStream(String name);

  /**
   * Reads the resource for className in 8 KB chunks and returns its whole content; for "a/b/C" it
   * reads "a/b/C.class". Returns null when the resource is missing or any read fails, which
   * FallbackResources takes as the cue to try its fallback.
   */
  public byte[] getClassBytes(String className) {
    String name = className + ".class";
    try (InputStream stream = getResourceAsStream(name)) {
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        // try-with-resources accepts a null stream, so the missing-resource check can sit inside
        // it.
        if (stream == null) return null;
        byte[] bytes = new byte[8192];
        int len;
        while ((len = stream.read(bytes)) != -1) output.write(bytes, 0, len);
        output.flush();
        return output.toByteArray();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public abstract void addClass(String className, byte[] bytes);

  public abstract boolean isClassAdded(String className);

  public abstract boolean isClassLoaded(String className);

  /**
   * Returns a new wrapper and leaves this instance unchanged.
   */
  public Resources fallbackTo(Resources fallback) {
    return new FallbackResources(this, fallback);
  }

  public static Resources in(ClassLoader loader) {
    return new ClassLoaderResources(loader, null);
  }

  public static Resources in(ClassLoader loader, ProtectionDomain protectionDomain) {
    return new ClassLoaderResources(loader, protectionDomain);
  }

  public static Resources in(Path path) {
    return new ClassDirectoryResources(path);
  }

  public static Resources in(ClassBytesLoader loader) {
    return new ClassBytesLoaderResources(loader);
  }

  /**
   * Defines classes directly in a class loader by calling its protected defineClass and
   * findLoadedClass methods through reflection.
   */
  public static final class ClassLoaderResources extends Resources {
    private static final Logger LOG = CoreAgent.getLog(ClassLoaderResources.class.getSimpleName());

    private static final Method defineClassMethod;
    private static final Method findLoadedClassMethod;

    private static Class<?> defineClass(
        ClassLoader loader, String name, byte[] bytes, int offset, int length, ProtectionDomain protectionDomain) throws Exception
    {
      return (Class<?>) defineClassMethod.invoke(loader, name, bytes, offset, length, protectionDomain);
    }

    private static Class<?> findLoadedClass(ClassLoader loader, String name) throws Exception {
      return (Class<?>) findLoadedClassMethod.invoke(loader, name);
    }

    static {
      // Runs once, when this class is initialized. If either method can't be found or made
      // accessible, the RuntimeException makes initialization fail and the class can't be used.
      try {
        defineClassMethod = ClassLoader.class.getDeclaredMethod(
            "defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
        defineClassMethod.setAccessible(true);
        findLoadedClassMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoadedClassMethod.setAccessible(true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Turns the slash form used by callers into the dotted binary name the class loader expects,
     * e.g. "a/b/C" becomes "a.b.C".
     */
    private static String binaryName(String className) {
      return className.replace("/", ".");
    }

    private final ClassLoader loader;
    private final ProtectionDomain protectionDomain;

    public ClassLoaderResources(ClassLoader loader, ProtectionDomain protectionDomain) {
      // A null loader stands for the system class loader, so loader is never null after
      // construction.
      this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
      this.protectionDomain = protectionDomain;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
      LOG.debug(() -> "Reading resource " + name + " from " + loader);
      return loader.getResourceAsStream(name);
    }

    @Override
    public void addClass(String className, byte[] bytes) {
      try {
        // Skips classes this loader has already defined, because defining the same name twice in
        // one loader throws a LinkageError.
        if (isClassAdded(className)) LOG.debug(() -> "Already added class " + className);
        else {
          LOG.debug(() -> "Adding class " + className + " to " + loader);
          defineClass(loader, binaryName(className), bytes,  0, bytes.length, protectionDomain);
        }
      } catch (Throwable e) {
        // Failures are only logged; a caller learns of them only through a later isClassAdded
        // check.
        LOG.error("Failed to add class " + className + " to " + loader, e);
      }
    }

    @Override
    public boolean isClassAdded(String className) {
      return isClassLoaded(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
      try {
        LOG.debug(() -> "Checking for loaded class " + className + " in " + loader);
        // findLoadedClass only reports classes already recorded for this loader and loads nothing,
        // so the check has no side effects.
        return findLoadedClass(loader, binaryName(className)) != null;
      } catch (Throwable e) {
        LOG.error("Failed to check for loaded class " + className + " in " + loader, e);
        return false;
      }
    }
  }

  /**
   * Treats a directory as a class path, with each class file stored at
   * directory/<className>.class.
   */
  public static final class ClassDirectoryResources extends Resources {
    private static final Logger LOG = CoreAgent.getLog(ClassDirectoryResources.class.getSimpleName());

    private final Path directory;

    public ClassDirectoryResources(Path directory) {
      this.directory = directory;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
      try {
        LOG.debug(() -> "Reading resource " + name + " from " + directory);
        return Files.newInputStream(directory.resolve(name));
      } catch (IOException e) {
        // Any IOException, including a missing file, yields null, so callers and FallbackResources
        // treat the resource as absent.
        LOG.debug(() -> "No resource " + name + " in " + directory);
        return null;
      }
    }

    @Override
    public void addClass(String className, byte[] bytes) {
      try {
        LOG.debug(() -> "Adding class " + className + " to " + directory);
        Path classFile = directory.resolve(className + ".class");
        // Creates the package directories first, so writing a class in a new package doesn't fail.
        Files.createDirectories(classFile.getParent());
        Files.write(classFile, bytes);
      } catch (IOException e) {
        LOG.error("Failed to add class " + className + " to " + directory, e);
      }
    }

    @Override
    public boolean isClassAdded(String className) {
      Path classFile = directory.resolve(className + ".class");
      LOG.debug(() -> "Checking for added class at " + classFile);
      return Files.exists(classFile);
    }

    @Override
    public boolean isClassLoaded(String className) {
      // Files in a directory aren't tied to any loader, so every class counts as loaded here.
      return true;
    }
  }

  /**
   * A read-only source backed by a ClassBytesLoader: it can't take new classes and reports none as
   * added or loaded.
   */
  public static final class ClassBytesLoaderResources extends Resources {
    private static final Logger LOG = CoreAgent.getLog(ClassBytesLoaderResources.class.getSimpleName());

    private final ClassBytesLoader loader;

    public ClassBytesLoaderResources(ClassBytesLoader loader) {
      this.loader = loader;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
      LOG.debug(() -> "Reading resource " + name + " from " + loader);
      return loader.getResourceAsStream(name);
    }

    @Override
    public byte[] getClassBytes(String className) {
      LOG.debug(() -> "Reading bytes for " + className + " from " + loader);
      return loader.getClassBytes(className);
    }

    @Override
    public void addClass(String className, byte[] bytes) {
      LOG.error("Can't add classes");
    }

    @Override
    public boolean isClassAdded(String className) {
      return false;
    }

    @Override
    public boolean isClassLoaded(String className) {
      return false;
    }
  }

  /**
   * Reads fall through to the fallback when the primary returns null, while addClass and both
   * checks use only the primary.
   */
  public static final class FallbackResources extends Resources {
    private final Resources resources;
    private final Resources fallback;

    public FallbackResources(Resources resources, Resources fallback) {
      this.resources = resources;
      this.fallback = fallback;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
      InputStream stream = resources.getResourceAsStream(name);
      return stream != null ? stream : fallback.getResourceAsStream(name);
    }

    @Override
    public byte[] getClassBytes(String className) {
      byte[] bytes = resources.getClassBytes(className);
      return bytes != null ? bytes : fallback.getClassBytes(className);
    }

    @Override
    public void addClass(String className, byte[] bytes) {
      // The fallback never receives new classes.
      resources.addClass(className, bytes);
    }

    @Override
    public boolean isClassAdded(String className) {
      return resources.isClassAdded(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
      return resources.isClassLoaded(className);
    }
  }
}
