/*
 * A stream instrumentation in which every callback goes through event, which prints one line and
 * returns the callback's name. Callbacks that return a context hand that name back, and the stream
 * test checks that later callbacks receive it as their context. connectionMaterialized labels each
 * connection c1, c2 and so on through ConnectionMetadata, and every later line about a connection
 * reads that label back with extractFrom.
 */
package cinnamon.agent.stream;

import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.impl.fusing.GraphInterpreter.Connection;
import akka.stream.stage.GraphStageLogic;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.ConnectionMetadata;
import cinnamon.instrument.akka.stream.EmptyAkkaStreamInstrumentation;
import org.reactivestreams.Publisher;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prints the stream callbacks, each returning its name as its context; numbers each connection
 * through the metadata. Java, since Akka keeps GraphInterpreter from Scala code outside akka.
 */
public class PrintingStreamInstrumentation extends EmptyAkkaStreamInstrumentation {
  /**
   * Given by the SPI through create. It stores a label on a connection and reads it back later.
   */
  private final ConnectionMetadata connections;
  /**
   * Shared by all connections of this instance. The atomic increment keeps labels unique even if
   * callbacks run on several threads.
   */
  private final AtomicInteger count = new AtomicInteger();

  PrintingStreamInstrumentation(ConnectionMetadata connections) {
    this.connections = connections;
  }

  /**
   * The factory the SPI calls for a configured class name, passing the connection metadata.
   */
  public static AkkaStreamInstrumentation create(ConnectionMetadata connections) {
    return new PrintingStreamInstrumentation(connections);
  }

  /**
   * Without a connection, the middle part is empty, leaving two spaces. For example,
   * materializeCompleted prints "event materializeCompleted  materializeStarted", which is the
   * double space the test expects.
   */
  private Object event(String name, Connection connection, Object detail) {
    System.out.println("event " + name + " " + (connection != null ? connections.extractFrom(connection) : "") + " " + detail);
    return name;
  }

  @Override public Object materializeStarted(Graph<ClosedShape, ?> graph, Attributes attributes) { return event("materializeStarted", null, ""); }
  @Override public void materializeCompleted(Object context) { event("materializeCompleted", null, context); }
  @Override public void stageMaterialized(GraphStageLogic stage, String name) { event("stageMaterialized", null, name); }
  @Override public void connectionMaterialized(Connection connection) {
    // The label is attached before printing so that event can extract it. The first connection
    // prints "event connectionMaterialized c1 ".
    connections.attachTo(connection, "c" + count.incrementAndGet());
    event("connectionMaterialized", connection, "");
  }
  @Override public void inputBoundaryMaterialized(GraphStageLogic stage, String name, Publisher<?> boundary) { event("inputBoundaryMaterialized", null, ""); }
  @Override public void outputBoundaryMaterialized(GraphStageLogic stage, String name, Publisher<?> boundary) { event("outputBoundaryMaterialized", null, ""); }
  @Override public Object elementPulled(Connection connection) { return event("elementPulled", connection, ""); }
  @Override public Object processPullStarted(Connection connection, Object context) { return event("processPullStarted", connection, context); }
  @Override public Object elementPushed(Connection connection, Object elem) { return event("elementPushed", connection, elem); }
  /**
   * Prints the incoming context, not the element, so the test sees which callback's result reached
   * it.
   */
  @Override public Object processPushStarted(Connection connection, Object elem, Object context) { return event("processPushStarted", connection, context); }
  /**
   * Prints the element and then the context. The first element grabbed prints "1 elementPushed".
   */
  @Override public void elementGrabbed(Connection connection, Object elem, Object context) { event("elementGrabbed", connection, elem + " " + context); }
  @Override public Object boundaryEventScheduled(GraphStageLogic stage, Object boundaryEvent) { return event("boundaryEventScheduled", null, ""); }
  @Override public Object boundaryEventStarted(GraphStageLogic stage, Object boundaryEvent, Object context) { return event("boundaryEventStarted", null, context); }
  @Override public void boundaryEventCompleted(GraphStageLogic stage, Object boundaryEvent, Object context) { event("boundaryEventCompleted", null, context); }
  @Override public Object bufferEnqueued(Object elem) { return event("bufferEnqueued", null, elem); }
  @Override public void bufferDequeued(Object elem, Object context) { event("bufferDequeued", null, context); }
  @Override public Object connectionCompleted(Connection connection) { return event("connectionCompleted", connection, ""); }
  @Override public Object onUpstreamFinishStarted(Connection connection, Object context) { return event("onUpstreamFinishStarted", connection, context); }
  @Override public void onUpstreamFinishCompleted(Connection connection, Object context) { event("onUpstreamFinishCompleted", connection, context); }
  /**
   * String concatenation prints a null message as "null".
   */
  @Override public void stageFailed(GraphStageLogic stage, Throwable ex) { event("stageFailed", null, ex.getMessage()); }
  @Override public Object connectionFailed(Connection connection, Throwable ex) { return event("connectionFailed", connection, ex.getMessage()); }
  @Override public Object onUpstreamFailureStarted(Connection connection, Throwable ex, Object context) { return event("onUpstreamFailureStarted", connection, context); }
  @Override public void onUpstreamFailureCompleted(Connection connection, Throwable ex, Object context) { event("onUpstreamFailureCompleted", connection, context); }
  @Override public Object connectionCanceled(Connection connection) { return event("connectionCanceled", connection, ""); }
  @Override public Object onDownstreamFinishStarted(Connection connection, Object context) { return event("onDownstreamFinishStarted", connection, context); }
  @Override public void onDownstreamFinishCompleted(Connection connection, Object context) { event("onDownstreamFinishCompleted", connection, context); }
  @Override public void stageFinalized(GraphStageLogic stage) { event("stageFinalized", null, ""); }
}
