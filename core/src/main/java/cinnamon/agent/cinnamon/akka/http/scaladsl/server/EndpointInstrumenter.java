package cinnamon.agent.cinnamon.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Rewrites the Cinnamon server Endpoint object: it adds the Akka HTTP instrumentation and HTTP
 * context classes, then swaps in the bodies of setName, clearName and currentName, which name the
 * server endpoint of the current request.
 */
public class EndpointInstrumenter {

  private static final String ENDPOINT_OBJECT = "com/calvotor/cinnamon/akka/http/scaladsl/server/Endpoint$";

  public static final TransformerAdder<ClassBytesLoader> instance = (
      transformerBuilder,
      loader) -> transformerBuilder.transform(ENDPOINT_OBJECT,
          new ClassAddingTransformer(loader, AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
              .andThen(HttpExtInstrumenter.addHttpContextClasses(loader))
              .andThen(Helpers.replaceMethod(loader, "setName(Ljava/lang/String;)V"))
              .andThen(Helpers.replaceMethod(loader, "clearName()V"))
              .andThen(Helpers.replaceMethod(loader, "currentName()Ljava/lang/String;")));
}
