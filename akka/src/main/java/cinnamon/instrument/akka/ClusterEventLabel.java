/*
 * Holds nine fixed string labels for cluster membership, reachability and leadership events. Code
 * can share these constants instead of repeating the literals; they are plain strings with no
 * behaviour.
 */
package cinnamon.instrument.akka;

public class ClusterEventLabel {
    public static final String MEMBER_JOINED =
            "MemberJoined";
    public static final String MEMBER_UP =
            "MemberUp";
    public static final String MEMBER_WEAKLY_UP =
            "MemberWeaklyUp";
    public static final String MEMBER_UNREACHABLE =
            "UnreachableMember";
    public static final String MEMBER_REACHABLE =
            "ReachableMember";
    public static final String MEMBER_EXITED =
            "MemberExited";
    public static final String MEMBER_REMOVED =
            "MemberRemoved";
    public static final String LEADER_CHANGED =
            "LeaderChanged";
    public static final String ROLE_LEADER_CHANGED =
            "RoleLeaderChanged";
}
