package akka.remote

import akka.actor.{ ActorSystem, ExtendedActorSystem }
import com.typesafe.config.Config

/**
 * Same-name copy of the object FailureDetectorLoader, read as bytes only: a phi accrual detector
 * that it loads learns its system.
 */
private[akka] object FailureDetectorLoader {

  def load(fqcn: String, config: Config, system: ActorSystem): FailureDetector = null

  def aroundLoad(fqcn: String, config: Config, system: ActorSystem): FailureDetector = {
    val detector = load(fqcn, config, system)
    if (detector.isInstanceOf[PhiAccrualFailureDetector] && system.isInstanceOf[ExtendedActorSystem])
      detector.asInstanceOf[PhiAccrualFailureDetector].cnmSystem = system.asInstanceOf[ExtendedActorSystem]
    detector
  }
}
