package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * A phi accrual failure detector that the loader creates learns the system that loads it.
 */
public class FailureDetectorLoaderInstrumenter {

    private static final String FAILURE_DETECTOR_LOADER = "akka/remote/FailureDetectorLoader$";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(FAILURE_DETECTOR_LOADER, Helpers.wrapMethods(data, FAILURE_DETECTOR_LOADER,
                    "load(Ljava/lang/String;Lcom/typesafe/config/Config;Lakka/actor/ActorSystem;)Lakka/remote/FailureDetector;"));
}
