package play.libs.ws.ahc;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

/**
 * Same-name copy of Play's Java AhcWSClient: AhcWSClientInstrumenter adds getInstrumentation to it.
 */
public class AhcWSClient {
    private final StandaloneAhcWSClient client;

    public AhcWSClient(StandaloneAhcWSClient client) {
        this.client = client;
    }

    public PlayWSInstrumentation getInstrumentation() {
        return client == null ? null : client.cnmInstrumentation;
    }
}
