/*
 * A future instrumentation whose callbacks all keep the inherited empty behaviour; it only stores
 * the metadata and class loader its factory received. FutureInstrumentationTest reads those fields
 * to see what the SPI passed in.
 */
package cinnamon.agent.future;

import cinnamon.instrument.scala.future.EmptyScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureMetadata;

/** Keeps what its create method was given. */
public class RecordingFutureInstrumentation extends EmptyScalaFutureInstrumentation {
  /**
   * Package-private so that FutureInstrumentationTest, in the same package, can read it.
   */
  final ScalaFutureMetadata metadata;
  final ClassLoader loader;

  RecordingFutureInstrumentation(ScalaFutureMetadata metadata, ClassLoader loader) {
    this.metadata = metadata;
    this.loader = loader;
  }

  /**
   * The static factory that the SPI finds by name. Its (ScalaFutureMetadata, ClassLoader)
   * parameters decide what gets recorded.
   */
  public static ScalaFutureInstrumentation create(ScalaFutureMetadata metadata, ClassLoader loader) {
    return new RecordingFutureInstrumentation(metadata, loader);
  }
}
