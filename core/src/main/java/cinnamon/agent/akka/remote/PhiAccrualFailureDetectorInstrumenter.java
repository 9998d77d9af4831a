package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Each phi value that a detector computes for the node it watches is reported as
 * remotePhiAccrualValue.
 */
public class PhiAccrualFailureDetectorInstrumenter {

    private static final String PHI_ACCRUAL_FAILURE_DETECTOR = "akka/remote/PhiAccrualFailureDetector";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(PHI_ACCRUAL_FAILURE_DETECTOR,
                    Helpers.addScalaVars(data, PHI_ACCRUAL_FAILURE_DETECTOR, "cnmSystem", "Lakka/actor/ExtendedActorSystem;")
                            .andThen(Helpers.wrapMethods(data, PHI_ACCRUAL_FAILURE_DETECTOR, "phi(J)D")));
}
