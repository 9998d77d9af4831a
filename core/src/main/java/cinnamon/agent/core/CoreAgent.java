/*
 * Entry points for running the instrumentation either as a Java agent at JVM start (premain) or
 * over a directory of compiled classes (main). Both paths may reset the shared static logger from
 * their arguments and log the delegate's greeting. Both then fold the delegate's transformer
 * filter adders into one AgentBuilder. Finally, premain installs that builder on the
 * Instrumentation, while main runs it over the directory.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.ClassDirectoryTransformer;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.logging.LoggingProvider;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

public class CoreAgent {
  private static LoggingProvider LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.INFO);
  public static Logger getLog() {
    return LOGGER.get("Cinnamon");
  }
  public static Logger getLog(String tag) {
    return LOGGER.get("Cinnamon: " + tag);
  }
  /**
   * Reassigned by premain and main when a log level is given; premain keeps the "Cinnamon" tag,
   * while main uses this class's simple name.
   */
  private static Logger LOG = getLog();

  private static final String ARG_LOGLEVEL = "loglevel=";
  private static final String OPT_CLASS_DIRECTORY = "-d";
  private static final String OPT_CLASSPATH = "-cp";
  private static final String OPT_LOGLEVEL = "-loglevel";
  private static final String OPT_FATAL_ERRORS = "-fatal-errors";
  private static final String OPT_VERSION = "-version";

  /**
   * Starts the Cinnamon instrumentation as a Java Agent.
   *
   * @param agentArgs Argument string passed from the JVM when being run with `-javaagent` JVM argument
   * @param inst Instrumentation object, used to install our bytecode rewritings
   * @param agentDelegate Supplies the greeting message and the transformer filter adders
   */
  public static void premain(String agentArgs, Instrumentation inst, AgentDelegate agentDelegate) {
    if (agentArgs != null) {
      // Agent arguments are comma-separated, and only entries starting with "loglevel=" are read.
      // For example, "loglevel=debug,x=1" passes "debug" to LogLevel.fromString and ignores "x=1";
      // if several entries give a level, the last one wins.
      for (String arg: agentArgs.split(",")) {
        if (arg.startsWith(ARG_LOGLEVEL)) {
          LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(arg.substring(ARG_LOGLEVEL.length())));
          LOG = LOGGER.get("Cinnamon");
        }
      }
    }

    LOG.info(() -> agentDelegate.infoGreetingMessage());
    if (agentArgs != null) {
      LOG.info(() -> "Cinnamon Agent arguments: " + agentArgs);
    }
    AgentBuilder agentBuilder = new AgentBuilder.Default();

    // Each adder returns the builder to use next, so filters accumulate in the order the delegate
    // returns them.
    for (TransformerFilterAdder adder : agentDelegate.getTransformerFilterAdders()) {
      agentBuilder = adder.addTransformerFilter(agentBuilder);
    }

    agentBuilder.installOn(inst);
  }

  public static void main(String[] args, AgentDelegate agentDelegate) {
    // Arguments are read as option/value pairs, stepping by two, and a trailing option without a
    // value maps to null. "-version" and "-fatal-errors" take no value and stop parsing, so "-d
    // out -fatal-errors -cp lib.jar" sets the directory and fatal errors but leaves the classpath
    // unset. A flag sitting in a value position, as in "-d -version", becomes the value of the
    // option before it.
    HashMap<String, String> argsMap = new HashMap<>();
    for (int i = 0; i < args.length; i += 2) {
      String arg = args[i];
      if (OPT_VERSION.equals(arg) || OPT_FATAL_ERRORS.equals(arg)) {
        argsMap.put(arg, "true");
        break;
      }
      argsMap.put(arg, i+1 < args.length ? args[i+1] : null);
    }
    String classDirectory = argsMap.get(OPT_CLASS_DIRECTORY);
    String classpath = argsMap.get(OPT_CLASSPATH);
    String logLevel = argsMap.get(OPT_LOGLEVEL);
    boolean fatalErrors = argsMap.get(OPT_FATAL_ERRORS) != null;
    if (logLevel != null) {
      LOGGER = new DefaultStandardOutLoggingProvider(LogLevel.fromString(logLevel));
      LOG = LOGGER.get(CoreAgent.class.getSimpleName());
    }

    LOG.info(() -> agentDelegate.infoGreetingMessage());
    // With -version, only the greeting is logged and no classes are transformed.
    if (argsMap.get(OPT_VERSION) != null) {
      return;
    }
    // Without -d, an error is logged and the method returns normally without transforming
    // anything.
    if (classDirectory == null) {
      LOG.error("Class directory option (" + OPT_CLASS_DIRECTORY + ") is required when transforming directories");
    } else {
      Path classDirPath = Paths.get(classDirectory);
      URL[] dependencyUrls = ClassDirectoryTransformer.classpathToUrls(classpath);
      // Class loader over the -cp entries, passed to runOn together with the directory; it is not
      // closed in this method.
      URLClassLoader dependencyClassLoader = new URLClassLoader(dependencyUrls);
      LOG.debug(() -> "Transform class directory: " + classDirPath);
      LOG.debug(() -> "With dependency classpath: " + Arrays.toString(dependencyUrls));
      LOG.debug(() -> "Fatal errors: " + fatalErrors);

      // The fatal-errors flag is used only in directory mode; premain builds the default
      // AgentBuilder without it.
      AgentBuilder agentBuilder = new AgentBuilder.Default(fatalErrors);

      for (TransformerFilterAdder adder : agentDelegate.getTransformerFilterAdders()) {
        agentBuilder = adder.addTransformerFilter(agentBuilder);
      }

      agentBuilder.runOn(classDirPath, dependencyClassLoader);
    }
  }

  /**
   * Holds the most recent error text set by other code; it starts as the empty string.
   */
  private static String lastErrorMessage = "";
  public static void setLastErrorMessage(String lastErrorMessage) {
    CoreAgent.lastErrorMessage = lastErrorMessage;
  }
  public static String getLastErrorMessage() {
    return lastErrorMessage;
  }
}
