/*
 * Registers Akka Remote instrumentation for classes whose internal name starts with akka/remote/.
 * It uses one AkkaTransformerFilter that holds seven transformer adders, for classic remoting,
 * endpoints, Artery, the failure detectors and the remote actor ref provider. The second list
 * passed to the filter is empty.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaRemoteInstrumenter {

    public static final String MODULE = "akka-remote";

    public final static TransformerFilterAdder instance = (builder) ->
            builder.filterStartsWith("akka/remote/",
                    new AkkaTransformerFilter("Akka Remote", "akka/remote/EndpointManager$Send$",
                            "getContext(Lakka/remote/EndpointManager$Send;)Ljava/lang/Object;",
                            Arrays.asList(RemotingInstrumenter.instance,
                                    RemoteEndpointInstrumenter.instance,
                                    RemoteArteryInstrumenter.instance,
                                    FailureDetectorLoaderInstrumenter.instance,
                                    PhiAccrualFailureDetectorInstrumenter.instance,
                                    DefaultFailureDetectorRegistryInstrumenter.instance,
                                    RemoteActorRefProviderInstrumenter.instance), Collections.emptyList()));
}
