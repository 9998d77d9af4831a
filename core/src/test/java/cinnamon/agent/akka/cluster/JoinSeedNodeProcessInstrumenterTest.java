/*
 * Checks that adding JoinSeedNodeProcessInstrumenter's transformers to a builder that already
 * holds a transformer for akka/cluster/Cluster keeps that transformer in front, for both a 2.4 and
 * a 2.5 Akka release.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.Version;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JoinSeedNodeProcessInstrumenterTest {

  @Test
  public void keepsTheTransformersAddedBeforeItOnEveryAkkaVersion() {
    // Each version starts from a new builder, so a result from one round cannot hide a problem in
    // the other.
    for (String akka : new String[] { "2.4.16", "2.5.18" }) {
      AgentBuilder.TransformerBuilder earlier = new AgentBuilder.TransformerBuilder.Default()
          .transform("akka/cluster/Cluster", new ClassReplacingTransformer(null, "akka/cluster/Cluster"));
      AkkaInstrumenterData data = new AkkaInstrumenterData(new String[0], new Version(akka), new Version("2.12.20"));
      AgentBuilder.TransformerBuilder after = JoinSeedNodeProcessInstrumenter.instance.addTransformers(earlier, data);
      // Index 0 still names Cluster, which shows that the earlier transformer kept its place after
      // the instrumenter added its own.
      assertEquals("akka/cluster/Cluster", after.getTransformers().get(0).name);
    }
  }
}
