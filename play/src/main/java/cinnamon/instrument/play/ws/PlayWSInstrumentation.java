package cinnamon.instrument.play.ws;

import akka.actor.ActorSystem;
import akka.event.BusLogging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import play.libs.ws.ahc.AhcWSClient;

/**
 * Defines all instrumentation points for the Play WS client library.
 * Implementations are created by reflection from their fully qualified class
 * names.
 * 
 * This class also contains some static methods to find the instrumentation
 * attached to a Play WS client.
 */
public abstract class PlayWSInstrumentation {
  
  //-------------------- client support methods --------------------------------
  
  /**
   * Creates a PlayWSInstrumentation object for the given class names. With no
   * class names, the no-op instrumentation is created; with more than one, an
   * ensemble is created.
   * 
   * @param instrs
   *        A list of FQCN of PlayWSInstrumentation objects that should be
   *        created.
   * @param system
   *        The ActorSystem used to create the instrumentation.
   * @return A PlayWSInstrumentation object of one or more of the indicated
   *         types.
   */
  public static PlayWSInstrumentation create(List<String> instrs, ActorSystem system) {
    // Zero names gives the no-op instrumentation; two or more go through PlayWSEnsemble.create,
    // which reads the list from config itself rather than from this argument.
    switch (instrs.size()) {
      case 0: {
        return create(NO_INSTR_FQCN, system);
      }
      case 1: {
        return create(instrs.get(0), system);
      }
      default: {
        return create(ENSEMBLE_FQCN, system);
      }
    }
  }
  
  /**
   * Creates a PlayWSInstrumentation object by calling the static
   * {@code create} method of the given class. If the instrumentation is
   * disabled or cannot be created, an instance of NoPlayWSInstrumentation is
   * returned instead. If even that fails, an error is logged and null is
   * returned.
   * 
   * @param classname
   *        The FQCN of PlayWSInstrumentation object that should be created. If
   *        this is {@value #ENSEMBLE_FQCN}, then all desired
   *        instrumentations will be contained in the ensemble instance.
   * @param system
   *        The ActorSystem used to create the instrumentation.
   * @return A PlayWSInstrumentation object of one or more of the indicated
   *         types, or null.
   */
  public static PlayWSInstrumentation create(String classname, ActorSystem system) {
    // Debug logging of the reflective creation uses this as its logger source.
    BusLogging logger = new BusLogging(system.eventStream(), classname, PlayWSInstrumentation.class);
    // The ActorSystem's class loader is used so instrumentation classes visible to the actor
    // system can be loaded.
    ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
    // The reflective static create method must accept a single ActorSystem argument.
    List<Pair<Class<?>, Object>> args = Arrays.asList(Pair.<Class<?>, Object>of(ActorSystem.class, system));

    PlayWSInstrumentation instr = null;
    Consumer<String> debugLog = (msg) -> logger.debug(msg);
    try {
      // The inner try picks a fallback; the outer try catches a failure of that fallback too, so
      // this method never throws and returns null instead.
      try {
        instr = createInstrumentation(loader, classname, args, debugLog);
      }
      catch (DisabledException e) {
        String msg = e.getMessage();
        // An empty message means disabled on purpose, so nothing is logged at info level.
        if (msg.length() > 0) {
          logger.info("PlayWS instrumentation is disabled. {}", msg);
        }
        // DisabledException is caught before Throwable, so intentional disabling never produces
        // the warning below.
        instr = createNoInstrumentation(loader, debugLog);
      }
      catch (Throwable t) {
        // Fall back to no instrumentation.
        logger.warning("Cannot create PlayWS instrumentation. {}", t.getMessage());
        instr = createNoInstrumentation(loader, debugLog);
      }
    }
    catch (Throwable t) {
      // Catastrophic, something has gone wrong.
      logger.error("Unable to create any PlayWS instrumentation. {}", t.getMessage());
    }
    return instr;
  }
  
  /**
   * Throws NoSuchMethodException when no matching static create method yields a result, which the
   * caller treats as a creation failure.
   */
  private static PlayWSInstrumentation createInstrumentation(ClassLoader loader, String classname, List<Pair<Class<?>, Object>> args, Consumer<String> debugLog) throws Throwable {
    // Only a result assignable to PlayWSInstrumentation is accepted.
    Optional<PlayWSInstrumentation> instr = Reflective.callFirstStaticMethod(loader, classname, "create", args, PlayWSInstrumentation.class, debugLog);
    if (instr.isPresent()) {
      return instr.get();
    }
    else {
      throw new NoSuchMethodException(String.format("Could not create PlayWSInstrumentation with method [%s.create]", classname));
    }
  }

  private static PlayWSInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> debugLog) throws Throwable {
    // The no-op class is created with no arguments, unlike the configured classes, which receive
    // the ActorSystem.
    return createInstrumentation(loader, NO_INSTR_FQCN, Collections.emptyList(), debugLog);
  }
  
  /**
   * Access an instance of a PlayWSInstrumentation from a Play client that is
   * either a Java or a Scala AhcWSClient object.
   * 
   * @param <T>
   *        The expected return type for this method call.
   * @param client
   *        The client object containing the PlayWSInstrumentation that is
   *        being accessed.
   * @param clazz
   *        The class type of the returned object; must inherit from
   *        PlayWSInstrumentation.
   * @return The internal instance of the required instrumentation of the given
   *         class if it exists. Otherwise, null.
   */
  public static <T> T access(Object client, Class<T> clazz) {
    // A null client gives null rather than an exception, so exists and isEnabled report false for
    // it.
    if (client == null) {
      return null;
    }
    PlayWSInstrumentation instr = null;
    // Both the Java and the Scala AhcWSClient are handled; any other client type yields null.
    if (client instanceof AhcWSClient) {
      instr = ((AhcWSClient)client).getInstrumentation();
    }
    else if (client instanceof play.api.libs.ws.ahc.AhcWSClient) {
      instr = ((play.api.libs.ws.ahc.AhcWSClient)client).getInstrumentation();
    }
    // For an ensemble this finds a member of the requested class as well as the ensemble itself.
    return instr != null ? instr.access(clazz) : null;
  }

  /**
   * Checks if an instance of a PlayWSInstrumentation from a Play client is
   * present. See {@link #access} for more information.
   * 
   * @param <T>
   *        The explicit type for instr that should be verified to exist.
   * @param client
   *        The client object containing the PlayWSInstrumentation that is
   *        being checked.
   * @param clazz
   *        The class type of the object that should be checked; must inherit
   *        from PlayWSInstrumentation.
   * @return True iff the required instrumentation of the given class exists.
   */
  public static <T> boolean exists(Object client, Class<T> clazz) {
    return access(client, clazz) != null;
  }
  
  /**
   * Gets an instance of a PlayWSInstrumentation from a Play client. See
   * {@link #access} for more information.
   * 
   * @param <T>
   *        The explicit return type for instr.
   * @param client
   *        The client object containing the PlayWSInstrumentation that is
   *        being accessed.
   * @param clazz
   *        The class type of the returned object; must inherit from
   *        PlayWSInstrumentation.
   * @return The internal instance of the required instrumentation of the given
   *         clazz; must exist.
   * @throws IllegalArgumentException
   *         If it does not exist.
   */
  public static <T> T get(Object client, Class<T> clazz) {
    T obj = access(client, clazz);
    if (obj != null) {
      return obj;
    }
    // Unlike access, absence is treated as a caller error here.
    throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
  }
  
  /**
   * Checks if a PlayWSInstrumentation of a Play client is enabled.
   * 
   * @param client
   *        The client object containing the PlayWSInstrumentation that is
   *        being checked.
   * @return True iff the instrumentation is enabled.
   */
  public static boolean isEnabled(Object client) {
    PlayWSInstrumentation instr = access(client, PlayWSInstrumentation.class);
    // A client without instrumentation counts as not enabled.
    return instr != null &&  instr.isEnabled();
  }
  
  //-------------------- static fields -----------------------------------------
  
  /**
   * Constant value that represents no context for client calls.
   */
  public final static Object EMPTY_CONTEXT = null;
  
  /**
   * The config value is a list of fully qualified class names, read by PlayWSEnsemble.create.
   */
  public static final String CONFIG_PATH = "play.ws.instrumentations";
  
  /**
   * The fallback whenever creation fails or is disabled, and the choice for an empty list.
   */
  public static final String NO_INSTR_FQCN = "cinnamon.instrument.play.ws.NoPlayWSInstrumentation";
  
  /**
   * Chosen by create(List, ...) when more than one class name is given.
   */
  public static final String ENSEMBLE_FQCN = "cinnamon.instrument.play.ws.PlayWSEnsemble";
  
  //-------------------- static classes ----------------------------------------
  
  /**
   * To indicate that Play WS instrumentation was specifically disabled.
   */
  @SuppressWarnings("serial")
  public static final class DisabledException extends Exception {
    /**
     * An empty message suppresses the info log in create(String, ActorSystem).
     */
    public DisabledException(String message) {
      super(message);
    }
  }
  
  //-------------------- instance methods - access to sub-types ----------------
  
  /**
   * Gets an instance of a PlayWSInstrumentation of the indicated class. Returns
   * null if there is no instance of the indicated class.
   * 
   * @param <T>
   *        The explicit return type for instr.
   * @param clazz
   *        The class type of the returned object; must inherit from
   *        PlayWSInstrumentation.
   * @return The internal instrumentation of the given class.
   */
  public <T> T access(Class<T> clazz) {
    // A plain instrumentation can only return itself; PlayWSEnsemble overrides this to search its
    // members.
    return clazz.isInstance(this) ? clazz.cast(this) : null;
  }
  
  /**
   * Gets an internal instance of a PlayWSInstrumentation. Must always exist.
   * 
   * @param <T>
   *        The explicit type of the return value.
   * @param clazz
   *        The class type of the returned object; must inherit from
   *        PlayWSInstrumentation.
   * @return The existing instance.
   * @throws IllegalArgumentException
   *         If it does not exist.
   */
  public <T> T get(Class<T> clazz) {
    T obj = access(clazz);
    if (obj != null) {
      return obj;
    }
    // Absence of a required instrumentation is a programming error, unlike access, which returns
    // null.
    throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
  }

  //-------------------- instance methods - client call hooks ------------------
  
  /**
   * Determine if the instrumentation is enabled or not.
   * 
   * @return True iff the instrumentation is enabled.
   */
  public abstract boolean isEnabled();
  
  /**
   * A Play WS client was created.
   * 
   * @return An identifier for the client.
   */
  public abstract Object clientCreated();
  
  /**
   * A Play WS client was closed.
   * 
   * @param context
   *        The identifier created when the client was created.
   */
  public abstract void clientDestroyed(Object context);
  
  /**
   * A Play WS request is being made from a client.
   * 
   * @param request
   *        The outgoing information about the request.
   * @param context
   *        The identifier created when the client was created.
   * @return An identifier for this request.
   */
  public abstract Object clientRequest(HttpRequest request, Object context);
  
  /**
   * A response from a HTTP call has been received from the server.
   * 
   * @param response
   *        The incoming information about the response.
   * @param context
   *        The identifier created when the client request started.
   * @return An identifier for this request.
   */
  public abstract Object clientResponse(HttpResponse response, Object context);
  
  /**
   * A response from a HTTP call has been received from the server and is
   * complete.
   * 
   * @param context
   *        The identifier created when the client request started.
   */
  public abstract void clientResponseCompleted(Object context);
}
