package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * The registry creates a detector for each watched resource. From Akka 2.5 it gives a phi accrual
 * detector the resource's address itself, so there is nothing to add.
 */
public class DefaultFailureDetectorRegistryInstrumenter {

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder;
}
