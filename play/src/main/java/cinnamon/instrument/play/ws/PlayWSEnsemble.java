package cinnamon.instrument.play.ws;

import akka.actor.ActorSystem;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides ensemble behavior to Play WS Instrumentation. It is used when more
 * than one instrumentation is configured, and forwards every hook to each of
 * them. This class is created by reflection.
 */
public class PlayWSEnsemble extends PlayWSInstrumentation {
  
  //-------------------- construction ------------------------------------------
  
  /**
   * Static factory method for creating the configured instrumentations. If
   * there are at least two enabled Play WS instrumentations, then they are
   * wrapped in an ensemble and the ensemble is returned; if there is exactly
   * one, it is returned directly.
   * 
   * @param system
   *        The ActorSystem used to create the instrumentations.
   * @return The single enabled instrumentation, or an ensemble of all enabled
   *         instrumentations.
   * @throws DisabledException
   *         When no enabled instrumentations could be found.
   */
  public static PlayWSInstrumentation create(ActorSystem system) throws DisabledException {
    // Each listed class name is created on its own; a disabled one is simply left out of the
    // ensemble.
    List<String> classes = system.settings().config().getStringList(CONFIG_PATH);
    int expectedCount = classes.size();
    List<PlayWSInstrumentation> instrs = new LinkedList<PlayWSInstrumentation>(); 
    for (String className : classes) {
      PlayWSInstrumentation instr = create(className, system);
      if (instr.isEnabled()) {
        instrs.add(instr);
      }
      else {
        --expectedCount;
      }
    }
    // The empty message makes the caller fall back to the no-op instrumentation without an info
    // log line.
    if (instrs.isEmpty()) {
      throw new DisabledException("");
    }
    // A single enabled instrumentation is returned unwrapped, so no per-hook array is allocated.
    if (instrs.size() == 1) {
      return instrs.get(0);
    }
    return new PlayWSEnsemble(instrs);
  }
  
  //-------------------- fields ------------------------------------------------
  
  /**
   * The instrumentation objects that make up this ensemble.
   */
  private final PlayWSInstrumentation[] instrumentations;
  
  /**
   * The number of instrumentation objects.
   */
  private final int length;
  
  /**
   * An array of empty context objects.
   */
  private final Object[] emptyContexts;
  
  //-------------------- construction ------------------------------------------
  
  /**
   * Construct a Play ensemble instrumentation from a list of
   * PlayWSInstrumentation instances.
   * 
   * @param instrs
   *        A list of Play WS Instrumentations.
   */
  public PlayWSEnsemble(List<PlayWSInstrumentation> instrs) {
    // The array keeps the list order, so index i of every context array belongs to
    // instrumentations[i].
    length = instrs.size();
    instrumentations = new PlayWSInstrumentation[length];
    instrs.toArray(instrumentations);
    // Standing in for a null context, so each member gets its own null context rather than an
    // indexing failure.
    emptyContexts = new Object[length];
    Arrays.fill(emptyContexts, EMPTY_CONTEXT);
  }
  
  //-------------------- PlayWSInstrumentation ---------------------------------
  
  @Override
  public <T> T access(Class<T> clazz) {
    // Checked first, so asking for PlayWSEnsemble or PlayWSInstrumentation returns the ensemble
    // itself, not a member.
    if (clazz.isInstance(this)) {
      return clazz.cast(this);
    }
    // The first member in configured order that matches wins; getAll returns every match.
    for (int i = 0; i < length; ++i) {
      T val = instrumentations[i].access(clazz);
      if (val != null) {
        return val;
      }
    }
    return null;
  }
  
  /**
   * Gets a list of all contained instrumentations of the specified class type.
   * 
   * @param <T>
   *        The class of type to get.
   * @param clazz
   *        The class object of type to get.
   * @return A list of the specified instrumentations; may be empty.
   */
  public <T> List<T> getAll(Class<T> clazz) {
    List<T> list = new LinkedList<T>();
    for (int i = 0; i < length; ++i) {
      T val = instrumentations[i].access(clazz);
      if (val != null) {
        list.add(val);
      }
    }
    return list;
  }
  
  private final Object[] getContexts(Object context) {
    // EMPTY_CONTEXT is null, so a null context is expanded to one null per member; any other value
    // must be an array built by this ensemble with length entries.
    if (context == EMPTY_CONTEXT) {
      return emptyContexts;
    }
    return (Object[])context;
  }
  
  @Override
  public boolean isEnabled() {
    // An ensemble only exists when at least one member is enabled.
    return true;
  }
  
  @Override
  public Object clientCreated() {
    // Slot i holds the context from member i and is handed back to that member in later hooks.
    Object[] contexts = new Object[length];
    boolean filled = false;
    for (int i = 0; i < length; ++i) {
      Object newContext = instrumentations[i].clientCreated();
      contexts[i] = newContext;
      if (newContext != null) {
        filled = true;
      }
    }
    // If every member returned null, null is returned instead of an all-null array, which
    // getContexts expands again later.
    if (filled) {
      return contexts;
    }
    else {
      return EMPTY_CONTEXT;
    }
  }
  
  @Override
  public void clientDestroyed(Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; ++i) {
      instrumentations[i].clientDestroyed(contexts[i]);
    }
  }
  
  @Override
  public Object clientRequest(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    // A fresh array is used because the request context must not overwrite the client context that
    // later requests still share.
    Object[] newContexts = new Object[length];
    boolean filled = false;
    for (int i = 0; i < length; ++i) {
      Object newContext = instrumentations[i].clientRequest(request, contexts[i]);
      newContexts[i] = newContext;
      if (newContext != null) {
        filled = true;
      }
    }
    if (filled) {
      return newContexts;
    }
    else {
      return EMPTY_CONTEXT;
    }
  }
  
  @Override
  public Object clientResponse(HttpResponse response, Object context) {
    Object[] contexts = getContexts(context);
    Object[] newContexts = new Object[length];
    boolean filled = false;
    for (int i = 0; i < length; ++i) {
      Object newContext = instrumentations[i].clientResponse(response, contexts[i]);
      newContexts[i] = newContext;
      if (newContext != null) {
        filled = true;
      }
    }
    if (filled) {
      return newContexts;
    }
    else {
      return EMPTY_CONTEXT;
    }
  }
  
  @Override
  public void clientResponseCompleted(Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; ++i) {
      instrumentations[i].clientResponseCompleted(contexts[i]);
    }
  }
}
