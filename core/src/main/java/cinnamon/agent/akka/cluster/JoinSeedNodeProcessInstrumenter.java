package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class JoinSeedNodeProcessInstrumenter {

    private static final String JSNP = "akka/cluster/JoinSeedNodeProcess";
    private static final String METHOD_RECEIVE = "aroundReceive(Lscala/PartialFunction;Ljava/lang/Object;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        // Only versions strictly newer than AKKA_2416_VERSION are wrapped. That version itself and
        // anything older get the builder back as it was.
        if(data.getVersion().compareTo(AkkaVersions.AKKA_2416_VERSION) > 0) {
            return builder.transform(
                    JSNP,
                    new MethodWrappingTransformer(data, JSNP).wrap(METHOD_RECEIVE));
        } else {
            // No transformation is added, so JoinSeedNodeProcess loads unchanged on older versions.
            return builder;
        }
    };
}
