/*
 * Rewrites only RemoteActorRefProvider.quarantine, which takes an Address, a Scala Option and a
 * reason String. It wraps that method with the matching method from
 * InstrumentedRemoteActorRefProvider, and nothing else in the provider changes here.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Quarantines under Artery are reported through the provider; classic Remoting reports its own.
 */
public class RemoteActorRefProviderInstrumenter {

    private static final String REMOTE_ACTOR_REF_PROVIDER = "akka/remote/RemoteActorRefProvider";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(REMOTE_ACTOR_REF_PROVIDER, Helpers.wrapMethods(data, "akka/remote/InstrumentedRemoteActorRefProvider",
                    "quarantine(Lakka/actor/Address;Lscala/Option;Ljava/lang/String;)V"));
}
