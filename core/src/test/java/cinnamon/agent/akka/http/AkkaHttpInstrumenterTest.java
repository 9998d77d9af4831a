/*
 * Tests how AkkaHttpInstrumenterData.selectFor chooses helper jars by Akka HTTP and Scala version,
 * and which bind method and HttpExt constructor descriptor HttpExtInstrumenter picks for each Akka
 * HTTP version.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Version;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AkkaHttpInstrumenterTest {

  /**
   * Parses both version strings and returns whatever selectFor gives, which may be null.
   */
  private static AkkaHttpInstrumenter.AkkaHttpInstrumenterData select(String akkaHttp, String scala) {
    return AkkaHttpInstrumenter.AkkaHttpInstrumenterData.selectFor(new Version(akkaHttp), new Version(scala));
  }

  @Test
  public void selectsTheImplementationJarByScalaVersionAndRefusesOldVersions() {
    // Scala 2.12 releases, from 2.12.0 on, get the 212 implementation jar and 2.11 gets the plain
    // one, each paired with akka-http-spi.jar; toString shows the loader's jar list.
    assertEquals("ClassBytesLoader([akka-http-212-spi-impl.jar, akka-http-spi.jar])", select("10.1.5", "2.12.20").toString());
    assertEquals("ClassBytesLoader([akka-http-212-spi-impl.jar, akka-http-spi.jar])", select("10.1.5", "2.12.0").toString());
    assertEquals("ClassBytesLoader([akka-http-spi-impl.jar, akka-http-spi.jar])", select("10.0.7", "2.11.12").toString());
    // Null here means the combination is refused: Scala 2.13 and 2.10 are refused, and so is Akka
    // HTTP 10.0.6, which lies below the 10.0.7 accepted above.
    assertNull(select("10.1.5", "2.13.0"));
    assertNull(select("10.0.6", "2.12.20"));
    assertNull(select("10.1.5", "2.10.7"));
  }

  @Test
  public void wrapsTheBindMethodAndConstructorOfTheAkkaHttpVersion() {
    Map<String, String> before = HttpExtInstrumenter.selectVersions(select("10.0.10", "2.12.20"));
    // At 10.0.10 the wrapped method is bind, whose descriptor includes a Materializer parameter,
    // and the constructor takes a plain ActorSystem.
    assertTrue(before.get("bind").startsWith("bind(") && before.get("bind").contains("Materializer;)"));
    assertEquals("Lcom/typesafe/config/Config;Lakka/actor/ActorSystem;", before.get("http_ext_init_parameters"));
    Map<String, String> after = HttpExtInstrumenter.selectVersions(select("10.1.0", "2.12.20"));
    assertTrue(after.get("bind").startsWith("bindImpl("));
    // At 10.1.0 the wrapped method is bindImpl and the constructor takes an ExtendedActorSystem
    // instead.
    assertEquals("Lcom/typesafe/config/Config;Lakka/actor/ExtendedActorSystem;", after.get("http_ext_init_parameters"));
    // The switch to bindImpl is already in place at 10.0.11; the constructor descriptor is checked
    // only at 10.0.10 and 10.1.0.
    assertTrue(HttpExtInstrumenter.selectVersions(select("10.0.11", "2.12.20")).get("bind").startsWith("bindImpl("));
  }
}
