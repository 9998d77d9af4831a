// Stand-in for the outside split brain resolver library com.calvotor.akka.sbr, which no registry
// serves: a small working downing provider with the members that the agent and its users call.
package com.calvotor.akka.sbr

import akka.actor.{ Actor, ActorSystem, Address, Props }
import akka.cluster.ClusterEvent._
import akka.cluster.{ Cluster, DowningProvider, Member }
import com.typesafe.config.Config

import scala.concurrent.duration._

/**
 * The downing provider: `akka.cluster.downing-provider-class = "com.calvotor.akka.sbr.SplitBrainResolverProvider"`,
 * with `com.calvotor.akka.sbr.active-strategy` one of static-quorum, keep-majority, keep-oldest
 * and keep-referee, and `stable-after`.
 */
class SplitBrainResolverProvider(system: ActorSystem) extends DowningProvider {
  private val config = system.settings.config.getConfig("com.calvotor.akka.sbr")

  override def downRemovalMargin: FiniteDuration = Duration.Zero

  override def downingActorProps: Option[Props] =
    Some(Props(new SplitBrainResolver(config.getDuration("stable-after").toMillis.millis, SplitBrainResolver.strategy(config))))
}

/**
 * Watches the cluster's reachability; once the unreachable members have not changed for
 * stableAfter, the leader asks the strategy which side to down, and downs it.
 */
class SplitBrainResolver(stableAfter: FiniteDuration, strategy: SplitBrainResolver.Strategy) extends Actor {
  import SplitBrainResolver._
  import context.dispatcher

  private val cluster = Cluster(context.system)
  private var tick = context.system.scheduler.schedule(stableAfter, stableAfter / 2, self, Tick)
  private var changed = System.nanoTime

  override def preStart(): Unit = cluster.subscribe(self, InitialStateAsSnapshot, classOf[MemberEvent], classOf[ReachabilityEvent])
  override def postStop(): Unit = { tick.cancel(); cluster.unsubscribe(self) }

  def receive: Receive = {
    case state: CurrentClusterState =>
      strategy.members = state.members.filter(_.status != akka.cluster.MemberStatus.Down)
      strategy.unreachable = state.unreachable
      changed = System.nanoTime
    case UnreachableMember(member) => strategy.unreachable += member; changed = System.nanoTime
    case ReachableMember(member)   => strategy.unreachable -= member; changed = System.nanoTime
    case MemberRemoved(member, _)  => strategy.members -= member; strategy.unreachable -= member; changed = System.nanoTime
    case event: MemberEvent        => strategy.members = strategy.members - event.member + event.member
    case Tick if strategy.unreachable.nonEmpty && System.nanoTime - changed >= stableAfter.toNanos && isLeader =>
      strategy.decide() match {
        case DownUnreachable => strategy.unreachable.foreach(member => cluster.down(member.address))
        case DownReachable   => strategy.reachable.foreach(member => cluster.down(member.address))
        case DownAll         => strategy.members.foreach(member => cluster.down(member.address))
      }
      changed = System.nanoTime
    case Tick =>
  }

  /** The reachable member with the lowest address acts for its side. */
  private def isLeader: Boolean =
    strategy.reachable.map(_.address).toSeq.sorted(Member.addressOrdering).headOption.contains(cluster.selfAddress)
}

object SplitBrainResolver {
  private case object Tick

  trait Decision
  case object DownUnreachable extends Decision
  case object DownReachable extends Decision
  case object DownAll extends Decision

  /** Decides from the members that the resolver has seen and those it cannot reach. */
  abstract class Strategy extends akka.actor.NoSerializationVerificationNeeded {
    var members: Set[Member] = Set.empty
    var unreachable: Set[Member] = Set.empty
    def reachable: Set[Member] = members -- unreachable
    def decide(): Decision
  }

  /** The side with at least quorumSize members stays. */
  class StaticQuorum(quorumSize: Int) extends Strategy {
    def decide(): Decision = if (reachable.size >= quorumSize) DownUnreachable else DownReachable
  }

  /** The larger side stays; on a tie, the side with the lowest address. */
  class KeepMajority extends Strategy {
    def decide(): Decision =
      if (reachable.size > unreachable.size) DownUnreachable
      else if (reachable.size < unreachable.size) DownReachable
      else if (reachable.nonEmpty && Member.addressOrdering.lt(reachable.map(_.address).min(Member.addressOrdering),
        unreachable.map(_.address).min(Member.addressOrdering))) DownUnreachable
      else DownReachable
  }

  /** The side with the oldest member stays. */
  class KeepOldest extends Strategy {
    def decide(): Decision = {
      val oldest = members.reduceOption((a, b) => if (a.isOlderThan(b)) a else b)
      if (oldest.exists(reachable.contains)) DownUnreachable else DownReachable
    }
  }

  /** The side that reaches the referee stays; without it, everyone goes down. */
  class KeepReferee(referee: Address) extends Strategy {
    def decide(): Decision = if (reachable.exists(_.address == referee)) DownUnreachable else DownAll
  }

  def strategy(config: Config): Strategy = config.getString("active-strategy") match {
    case "static-quorum" => new StaticQuorum(config.getInt("static-quorum.quorum-size"))
    case "keep-oldest"   => new KeepOldest
    case "keep-referee"  => new KeepReferee(akka.actor.AddressFromURIString(config.getString("keep-referee.address")))
    case _               => new KeepMajority
  }
}
