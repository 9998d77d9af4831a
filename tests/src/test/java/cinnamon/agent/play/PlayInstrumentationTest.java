/*
 * Runs PlayProgram in a separate JVM under the agent with play.conf, on a classpath read from a
 * file beside the test classes. It checks the Java and Scala client responses, then the order of
 * client and server events. It also counts the clientDestroyed events and checks that responses to
 * unnamed routes print an empty name.
 */
package cinnamon.agent.play;

import com.calvotor.cinnamon.akka.http.scaladsl.server.Endpoint;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A Play 2.6 application on 127.0.0.1 under the agent, calling its own route through the Java and
 * the Scala WS clients.
 */
public class PlayInstrumentationTest {

  @Test
  public void wsClientCallsAndTheirRouteReachTheInstrumentations() throws Exception {
    // The classpath comes from application-classpath.txt in the directory above TEST_CLASSES,
    // decoded as UTF-8 and trimmed to drop a trailing newline. readAllBytes throws if the file is
    // missing.
    String classpath = new String(Files.readAllBytes(Paths.get(TEST_CLASSES, "..", "application-classpath.txt")), "UTF-8").trim();
    String output = run(0, "-javaagent:" + AGENT, "-Dconfig.resource=play.conf", "-cp",
        String.join(File.pathSeparator, TEST_CLASSES, location(Endpoint.class), classpath),
        "cinnamon.agent.play.PlayProgram");
    for (String line : Arrays.asList("java response 200 hello Some(yes)", "java closed port true", "scala response 200 hello Some(yes)")) {
      assertTrue(output, output.contains(line));
    }
    // Each string chains several events with ".*event ", so every element asserts an order, not
    // just presence.
    for (String events : Arrays.asList(
        "clientCreated .*event clientRequest GET /hello clientCreated.*event serverResponse 200 GET /hello .*event clientResponse 200  clientRequest",
        "clientRequest GET / clientCreated.*event clientResponse -1 ConnectException clientRequest.*event clientResponseCompleted clientResponse",
        "clientDestroyed clientCreated.*event clientCreated .*event clientRequest GET /hello clientCreated.*event serverResponse 200 GET /hello ")) {
      assertTrue(events, output.matches("(?s).*event " + events + ".*"));
    }
    // The -1 limit keeps trailing empty pieces, so pieces minus one equals the number of
    // occurrences even when the output ends with one. For example, "x event clientDestroyed"
    // splits into 2 pieces, giving a count of 1.
    assertEquals(output, 2, output.split("event clientDestroyed", -1).length - 1);
    // Requests that no route definition names, sent after named ones, carry no name of their own.
    assertTrue(output, output.contains("event serverResponse 201  serverRequest") && output.contains("event serverResponse 404  serverRequest"));
    // Fails if a 201 or 404 response is followed by any non-space character after its space, or if
    // "plain '" is followed by a character other than a quote.
    assertFalse(output, output.matches("(?s).*(event serverResponse (201|404) [^ ]|plain '[^']).*"));
  }
}
