/*
 * Holds the Play version threshold that selectFor compares against.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.util.Version;

public final class PlayVersions {

    public static final Version PLAY_26_VERSION = new Version("2.6");

    private PlayVersions() {
    }
}
