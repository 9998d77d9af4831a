package cinnamon.agent.cluster

import akka.actor.{ Actor, ActorSystem, Address, PoisonPill, Props }
import akka.cluster.sharding.{ ClusterSharding, ClusterShardingSettings, ShardRegion }
import akka.cluster.singleton.{ ClusterSingletonManager, ClusterSingletonManagerSettings }
import akka.cluster.{ Cluster, MemberStatus }
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.config.ConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Three systems on 127.0.0.1 form a cluster under the agent, with sharding, a singleton and the
 * stand-in split brain resolver; a fourth cannot reach its seed node.
 */
object ClusterProgram {

  class Echo extends Actor {
    def receive: Receive = { case message => sender() ! message }
  }

  /** Every node of a cluster has the same system name; the instrumentation tells them apart by node. */
  def system(node: String): ActorSystem = ActorSystem("cluster", ConfigFactory.parseString(
    s"""cinnamon.test.node = $node
      |akka.actor.provider = cluster
      |akka.remote.netty.tcp { hostname = 127.0.0.1, port = 0 }
      |akka.instrumentations = [cinnamon.agent.cluster.RecordingClusterInstrumentation]
      |akka.cluster.seed-node-timeout = 1s
      |akka.cluster.failure-detector { heartbeat-interval = 200ms, acceptable-heartbeat-pause = 1s }
      |akka.cluster.downing-provider-class = "com.calvotor.akka.sbr.SplitBrainResolverProvider"
      |com.calvotor.akka.sbr { active-strategy = keep-majority, stable-after = 1s }
      |akka.cluster.sharding.state-store-mode = ddata
      |""".stripMargin).withFallback(ConfigFactory.load()))

  def await(condition: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(100)
    require(condition, "timed out")
  }

  def main(args: Array[String]): Unit = {
    implicit val timeout: Timeout = Timeout(10.seconds)
    val systems @ Seq(a, b, c) = Seq(system("A"), system("B"), system("C"))
    val seed = Cluster(a).selfAddress
    systems.foreach(s => Cluster(s).join(seed))
    await(Cluster(a).state.members.count(_.status == MemberStatus.Up) == 3)
    println("cluster up")
    systems.foreach(s => s.actorOf(ClusterSingletonManager.props(Props[Echo], PoisonPill, ClusterSingletonManagerSettings(s)), "singleton"))
    // every node runs the region, and with it the replicator that keeps the shards' state
    val Seq(region, _, _) = systems.map(s => ClusterSharding(s).start("counter", Props[Echo], ClusterShardingSettings(s),
      { case (id: String, message) => (id, message) }: ShardRegion.ExtractEntityId, { case (id: String, _) => id }: ShardRegion.ExtractShardId))
    // the last message goes to a shard that has started, which its region then retrieves
    for (id <- Seq("1", "2", "1")) println("sharded " + Await.result(region ? (id -> s"hello $id"), 10.seconds))
    region ! PoisonPill
    val lonely = system("D")
    Cluster(lonely).joinSeedNodes(List(Address("akka.tcp", "cluster", "127.0.0.1", 1)))
    Thread.sleep(2500)
    lonely.terminate()
    Await.ready(c.terminate(), 10.seconds)
    await(Cluster(a).state.members.size == 2)
    println("majority removed C")
    Await.ready(a.terminate(), 10.seconds)
    Await.ready(b.terminate(), 10.seconds)
  }
}
