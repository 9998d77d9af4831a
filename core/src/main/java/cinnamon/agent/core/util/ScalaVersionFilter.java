/*
 * Finds the Scala library version by reading "version.number" from library.properties through a
 * Resources, and caches the result. Both filter and getScalaVersion fill the cache on first use.
 * filter always returns an empty transformer list, so its only effect is that lookup.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class ScalaVersionFilter implements AgentBuilder.TransformerFilter {

  private final Logger LOG =
      CoreAgent.getLog(ScalaVersionFilter.class.getSimpleName());

  /**
   * ZERO marks "not looked up yet". The checks compare by identity, so only the ZERO instance
   * itself triggers a lookup, not a parsed version that merely equals it.
   */
  private Version scalaVersion = Version.ZERO;
  private final Version defaultVersion;

  public ScalaVersionFilter(Version defaultVersion) {
    this.defaultVersion = defaultVersion;
  }

  private Version lookupScalaVersion(Resources resources) {
    // Starts from the default, so a missing file or property still yields a usable version.
    Version scalaVersion = defaultVersion;
    try (InputStream file = resources.getResourceAsStream("library.properties")) {
      // Turning a missing file into an IOException sends it to the same warning and default as a
      // read error.
      if (file == null) throw new IOException("library.properties not found");
      Properties props = new Properties();
      props.load(file);
      String version = props.getProperty("version.number");
      if (version != null) {
        scalaVersion = new Version(version);
        LOG.debug("Found Scala Version " + scalaVersion);
      } else {
        LOG.warn("Failed to find Scala Version property. Unknown Scala Version. Using " + scalaVersion);
      }
    } catch (IOException e) {
      LOG.warn("Failed to load Scala Version properties file. Unknown Scala Version. Using " + scalaVersion);
    }
    return scalaVersion;
  }

  @Override
  public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String name) {
    if (scalaVersion == Version.ZERO) scalaVersion = lookupScalaVersion(resources);
    return AgentBuilder.EMPTY_TRANSFORMER_LIST;
  }

  public Version getScalaVersion(Resources resources) {
    if (scalaVersion == Version.ZERO) {
      LOG.debug("Scala version hasn't been detected yet. Trying to look it up.");
      scalaVersion = lookupScalaVersion(resources);
    }
    return scalaVersion;
  }

  public String getScalaVersionString(ClassLoader loader) {
    return getScalaVersion(Resources.in(loader)).toString();
  }
}
