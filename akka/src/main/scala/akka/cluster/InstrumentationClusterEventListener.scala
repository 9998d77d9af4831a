/*
 * A minimal actor reference whose ! turns cluster events into calls on the remote instrumentation,
 * each tagged with this node's address. It keeps no state of its own. Every member event goes
 * through one helper, which flattens the member into its address, up number, status text and
 * roles.
 */
package akka.cluster

import akka.actor.{ ActorPath, ActorRef, ActorRefProvider, Actor, Address, MinimalActorRef, RootActorPath }
import akka.cluster.ClusterEvent._
import cinnamon.instrument.akka.{ ClusterEventLabel, RemoteInstrumentation }

import scala.collection.JavaConverters._

/**
 * Subscribed to the cluster events of an instrumented system: hands the cluster's state, its
 * members' events and its leaders to the system's remote instrumentation.
 */
class InstrumentationClusterEventListener(cluster: Cluster, instrumentation: RemoteInstrumentation) extends MinimalActorRef {

  /**
   * The path is built from the cluster's own address, so the reference is named under this node's
   * system path.
   */
  override val path: ActorPath = RootActorPath(cluster.selfAddress) / "system" / "cinnamonClusterEventListener"

  override def provider: ActorRefProvider = cluster.system.asInstanceOf[akka.actor.ActorSystemImpl].provider

  private def member(member: Member, label: String): Unit =
    // Roles become one comma-joined string, for example roles backend and api give "backend,api",
    // in the set's iteration order. The status is passed as its toString text.
    instrumentation.clusterMemberEvent(cluster.selfAddress, member.address, label, member.upNumber, member.status.toString, member.roles.mkString(","))

  override def !(message: Any)(implicit sender: ActorRef = Actor.noSender): Unit = message match {
    case state: CurrentClusterState =>
      // The member and unreachable sets are reduced to their addresses and converted to Java sets.
      // A missing leader becomes null.
      instrumentation.clusterCurrentState(cluster.selfAddress, state.members.map(_.address).asJava,
        state.unreachable.map(_.address).asJava, state.leader.orNull)
    case MemberJoined(m)                  => member(m, ClusterEventLabel.MEMBER_JOINED)
    case MemberUp(m)                      =>
      member(m, ClusterEventLabel.MEMBER_UP)
      // Once this node is up, the cluster's state as it sees it is sent here.
      if (m.address == cluster.selfAddress) cluster.sendCurrentClusterState(this)
    case MemberWeaklyUp(m)                => member(m, ClusterEventLabel.MEMBER_WEAKLY_UP)
    case MemberExited(m)                  => member(m, ClusterEventLabel.MEMBER_EXITED)
    case MemberRemoved(m, _)              => member(m, ClusterEventLabel.MEMBER_REMOVED)
    case UnreachableMember(m)             => member(m, ClusterEventLabel.MEMBER_UNREACHABLE)
    case ReachableMember(m)               => member(m, ClusterEventLabel.MEMBER_REACHABLE)
    case LeaderChanged(leader)            =>
      // A missing leader is passed as null, and this listener's own path string goes along as the
      // last argument.
      instrumentation.clusterDomainEvent(cluster.selfAddress, leader.orNull, ClusterEventLabel.LEADER_CHANGED, path.toString)
    case RoleLeaderChanged(role, leader)  =>
      // The label is the role-leader label, a space, then the role, for example the label followed
      // by " api" for role api.
      instrumentation.clusterDomainEvent(cluster.selfAddress, leader.orNull, ClusterEventLabel.ROLE_LEADER_CHANGED + " " + role, path.toString)
    case _                                =>
  }
}
