/*
 * Holds the agent's release string, shown in the startup greeting.
 */
package cinnamon.agent;

public final class Version {
  private Version() {}

  public static final String current = "2.10.0";
}
