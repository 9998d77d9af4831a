/*
 * Runs HttpProgram in a separate JVM under the agent with the future instrumentation of
 * future.conf. It checks the printed responses, then checks that server, client and future event
 * lines appear in the expected order. Ordering is checked with assertInOrder, which turns a list
 * of event patterns into one regular expression.
 */
package cinnamon.agent.http;

import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.server.Route;
import akka.parboiled2.Parser;
import akka.stream.ActorMaterializer;
import com.calvotor.cinnamon.akka.http.scaladsl.client.Request;
import com.typesafe.sslconfig.ssl.SSLConfigSettings;
import org.junit.Test;
import org.reactivestreams.Publisher;
import scala.util.parsing.combinator.Parsers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static cinnamon.agent.AgentJarTest.AGENT;
import static cinnamon.agent.AgentJarTest.SCALA_LIBRARY;
import static cinnamon.agent.AgentJarTest.TEST_CLASSES;
import static cinnamon.agent.AgentJarTest.location;
import static cinnamon.agent.AgentJarTest.run;
import static cinnamon.agent.akka.ActorInstrumentationTest.AKKA;
import static cinnamon.agent.akka.ActorInstrumentationTest.CONFIG;
import static org.junit.Assert.assertTrue;

/**
 * An Akka HTTP 10.1.5 server on 127.0.0.1 and client requests to it, under the agent, with the
 * Scala Future instrumentation of future.conf as well.
 */
public class HttpInstrumentationTest {

  /**
   * Joining with ".*event " requires each pattern to appear after the one before it. For example,
   * [a, b] becomes "(?s).*event a.*event b.*", which fails if b is printed only before a.
   */
  private static void assertInOrder(String output, List<String> events) {
    assertTrue(output, output.matches("(?s).*event " + String.join(".*event ", events) + ".*"));
  }

  @Test
  public void serverAndClientEventsReachTheInstrumentationInOrder() throws Exception {
    // Passing future.conf alongside the HTTP libraries makes future events appear in the same
    // output as the HTTP events.
    String output = run(0, "-javaagent:" + AGENT, "-Dconfig.resource=future.conf", "-cp", String.join(File.pathSeparator, TEST_CLASSES, SCALA_LIBRARY, AKKA, CONFIG,
        location(ActorMaterializer.class), location(Publisher.class), location(SSLConfigSettings.class), location(Parsers.class),
        location(HttpExt.class), location(Route.class), location(Parser.class), location(Request.class)),
        "cinnamon.agent.http.HttpProgram");
    // Response lines are plain substrings, so order among them is not checked here.
    for (String line : Arrays.asList("response /users/42 200 user 42 Some(yes)", "response /named 200 named",
        "response /replace 202 replaced", "response /fail 500")) {
      assertTrue(output, output.contains(line));
    }
    // The pool starts when its first request reaches it.
    assertInOrder(output, Arrays.asList("clientRequest /users/42 get-user", "clientPoolStarted 127.0.0.1",
        "clientRequestDispatched clientRequest clientPoolStarted", "clientModifyRequest clientRequestDispatched",
        "serverBound 127.0.0.1", "serverConnectionStarted serverBound", "serverRequest /users/42 serverConnectionStarted",
        "serverRequestSuspended serverRequest", "serverRequestResumed serverRequestSuspended",
        "serverResponse 200 /users/\\* serverRequestSuspended serverRequestResumed", "serverRequestCompleted serverRequestResumed",
        "clientResponse Success\\(200\\) clientRequest", "clientResponseCompleted clientResponse",
        "serverResponse 200 users ", "serverResponse 200 replace", "serverResponse 500 /fail",
        "serverConnectionEnded serverConnectionStarted", "serverUnbound serverBound"));
    // A separate call, so only the order of these two events is constrained: the pool stops after
    // the /fail response.
    assertInOrder(output, Arrays.asList("serverResponse 500 /fail", "clientPoolStopped clientPoolStarted"));
    // FastFuture runs the callbacks of its completed futures at once, within their futures' context.
    assertInOrder(output, Arrays.asList("futureSyncCallbackStarted id=\\d+ futureCompleting", "futureSyncCallbackCompleted id=\\d+ futureSyncCallbackStarted"));
  }
}
