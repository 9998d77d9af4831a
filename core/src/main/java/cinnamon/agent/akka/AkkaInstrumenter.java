/*
 * Reads the Akka version string from Akka's own class files. It first tries the constant assigned
 * to current in akka/Version$, then Version in akka/actor/ActorSystem$, and returns null if both
 * lookups throw.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.ConstantAssignmentChecker;
import cinnamon.agent.core.util.Resources;

public final class AkkaInstrumenter {

  public static String getAkkaVersion(final Resources resources) {
    String result = null;
    try {
      result = ConstantAssignmentChecker.getValue(String.class, resources, "akka/Version$.class", "<init>", "current");
    } catch (final Exception e) {
      try {
        result = ConstantAssignmentChecker.getValue(String.class, resources, "akka/actor/ActorSystem$.class", "<init>", "Version");
      } catch (Exception ignored) {}
    }
    return result;
  }

}
