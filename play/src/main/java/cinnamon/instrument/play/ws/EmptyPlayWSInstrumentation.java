package cinnamon.instrument.play.ws;

/**
 * Base class whose callbacks keep no state: every context is EMPTY_CONTEXT. Subclasses override
 * only the events they need. It reports enabled by default.
 */
public abstract class EmptyPlayWSInstrumentation extends PlayWSInstrumentation {

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public Object clientCreated() {
    return EMPTY_CONTEXT;
  }

  @Override
  public void clientDestroyed(Object context) {
  }

  @Override
  public Object clientRequest(HttpRequest request, Object context) {
    return EMPTY_CONTEXT;
  }

  @Override
  public Object clientResponse(HttpResponse response, Object context) {
    return EMPTY_CONTEXT;
  }

  @Override
  public void clientResponseCompleted(Object context) {
  }
}
