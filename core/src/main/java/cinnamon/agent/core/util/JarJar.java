/*
 * Extracts jars embedded under "agent-jars/" on the system class path into one temporary
 * directory, then reads single entries or lists class names from them. One static instance makes
 * the directory when the class is initialized. Each static method calls loadFile first, so every
 * call opens the extracted jar again. Read failures are logged rather than thrown, and give null
 * or an empty or partial list.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class to deal with embedded jars.
 */
public class JarJar {

  private static final Logger LOG = CoreAgent.getLog(JarJar.class.getSimpleName());

  /**
   * Building this instance at class initialization creates the temporary directory before any load
   * call.
   */
  private static JarJar INSTANCE = new JarJar("agent-jars/");

  /**
   * Lets the lambdas passed to getResourceAndApply throw IOException, which that method catches
   * and logs.
   */
  private static interface PossiblyThrowingBiFunction <T,U,R>{
    public R apply(T arg1, U arg2) throws IOException;
  }

  public static File load(String jarFile){
    return INSTANCE.loadFile(jarFile);
  }

  public static InputStream getResourceAsStream(String jarFileName, String zipEntryName) {
    // The entry is read whole, so the jar is closed before the stream is returned. It is null if
    // the entry is missing or opening fails.
    final byte[] bytes = getResourceAsBytes(jarFileName, zipEntryName);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  public static byte[] getResourceAsBytes(String jarFileName, String zipEntryName){
    return getResourceAndApply(jarFileName, zipEntryName, (jar,entry)->{
      // readFully must fill exactly the entry size. A shorter stream raises EOFException, which
      // getResourceAndApply catches, so the result is null.
      final byte[] array = new byte[(int) entry.getSize()];
      final DataInputStream dis = new DataInputStream(jar.getInputStream(entry));

      dis.readFully(array);
      dis.close();

      return array;
    });
  }

  public static List<String> getClassesStartingWith(String jarFileName, String prefix){
    File jarFile = INSTANCE.loadFile(jarFileName);
    List<String> classes = new LinkedList<>();
    try (ZipFile zipFile = new ZipFile(jarFile)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      while (entries.hasMoreElements()){
        ZipEntry zipEntry = entries.nextElement();

        String name = zipEntry.getName();

        if (name.startsWith(prefix)){
          // Only names with something before ".class" are kept. For example, "a/b/C.class" gives
          // "a/b/C", while entries without ".class", such as directories, give -1 and are skipped.
          int classEnd = name.lastIndexOf(".class");

          if (classEnd > 0){
            String className = name.substring(0, classEnd);
            if (LOG.isTraceEnabled()) LOG.trace("Getting class "+ className);

            classes.add(className);
          }

        }

      }

    } catch (IOException e) {
      // A failure while listing returns the class names collected so far.
      LOG.error("Failed to find entries starting with "+prefix+" from "+jarFileName, e);

    }

    return classes;
  }


  public static <R> R getResourceAndApply(String jarFileName, String zipEntryName, PossiblyThrowingBiFunction<ZipFile, ZipEntry, R> function){
    File jarFile = INSTANCE.loadFile(jarFileName);

    // Stays null when the entry is absent or an IOException occurs, so callers must check for
    // null.
    R buffer = null;
    try (ZipFile zipFile = new ZipFile(jarFile)) {

      ZipEntry entry = zipFile.getEntry(zipEntryName);

      if (entry == null){
        if (LOG.isDebugEnabled()){
          LOG.debug("Unable to find zipEntry "+zipEntryName+" in "+jarFile.getAbsolutePath());

          // Listing every entry at trace level shows the actual names next to the one that was not
          // found.
          if (LOG.isTraceEnabled()){
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()){
              ZipEntry e = entries.nextElement();
              LOG.trace("Existing entry "+e.getName());
            }
          }
        }

      } else {
        buffer = function.apply(zipFile, entry);
      }
    } catch (IOException e) {
      LOG.error("Failed to load resource "+zipEntryName+" from "+jarFileName, e);
    }
    
    return buffer;
  }

  private final String basePath;
  private final Path tempDirectory;

  private JarJar(final String basePath){
    this.basePath = basePath;
    Path dir = null;

    try {
      dir = Files.createTempDirectory("cinnamon");
    }
    catch (IOException e) {
      // If creation fails, tempDirectory stays null and each later loadFile call ends in its catch
      // block.
      LOG.error("Failed to create temporary directory", e);
    }
    tempDirectory = dir;
    // Files marked deleteOnExit later are removed first, because deletion runs in reverse order of
    // registration, so the directory is empty by the time it is deleted.
    if (tempDirectory != null) tempDirectory.toFile().deleteOnExit();
  }

  public File loadFile(String jarFile){
    // lookup base path
    final String fullPath = basePath+jarFile;
    File jarFileObj = null;
    try (final InputStream source = ClassLoader.getSystemClassLoader().getResourceAsStream(fullPath)) {
      final Path outPath = tempDirectory.resolve(jarFile);
      jarFileObj = outPath.toFile();

      // An already extracted copy is reused, so only the first load of a name copies it, and
      // Files.copy never meets an existing target.
      if (!jarFileObj.exists()){
        Files.copy(source, outPath);
        jarFileObj.deleteOnExit();
      }

    } catch(Exception e){
      LOG.error("Failed Loading file "+fullPath, e);
    }
    return jarFileObj;
  }
}
