/*
 * Registers transformers that give Akka's actor system classes instrumentation state and setup
 * hooks. The extended actor system type gains accessors for an instrumentation flag, an
 * instrumentation object and a self address, plus an Object-typed Play WS field. The
 * implementation class gains two helper classes, a replacement dispatcher prerequisites class, and
 * backing fields and accessors taken from INSTRUMENTED_ACTOR_SYSTEM_IMPL. Calls to
 * initializeInstrumentation are inserted into the constructor, and calls to callActorSystemStarted
 * just before loadExtensions returns. The constructor descriptor depends on the detected Akka
 * version.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.asm.Opcodes;

import java.util.Arrays;
import java.util.Collections;

/**
 * Gives actor systems instrumentation state and runs instrumentation setup during construction and
 * after extensions load.
 */
public class ActorSystemInstrumenter {

  /**
   * Class names use the slash-separated internal form that ASM expects.
   */
  private static final String EXTENDED_ACTOR_SYSTEM = "akka/actor/ExtendedActorSystem";
  private static final String ACTOR_SYSTEM_IMPL = "akka/actor/ActorSystemImpl";
  private static final String INSTRUMENTED_ACTOR_SYSTEM_IMPL = "akka/actor/InstrumentedActorSystemImpl";

  /**
   * Each entry is a method name followed by its JVM descriptor, and the _$eq names follow Scala's
   * setter naming for vars. A wrong descriptor here means the member does not match the one the
   * instrumentation code calls.
   */
  private static final String HAS_INSTRUMENTATION_METHOD = "hasInstrumentation()Z";
  private static final String HAS_INSTRUMENTATION_ASSIGN_METHOD = "hasInstrumentation_$eq(Z)V";
  private static final String INSTRUMENTATION_METHOD = "instrumentation()Lcinnamon/instrument/akka/ActorInstrumentation;";
  private static final String INSTRUMENTATION_ASSIGN_METHOD = "instrumentation_$eq(Lcinnamon/instrument/akka/ActorInstrumentation;)V";
  private static final String SELF_ADDRESS_METHOD = "cnmSelfAddress()Lakka/actor/Address;";
  private static final String SELF_ADDRESS_ASSIGN_METHOD = "cnmSelfAddress_$eq(Lakka/actor/Address;)V";

  /**
   * Added through Helpers.addScalaVars with OBJECT_TYPE, so the field is declared as a plain
   * Object.
   */
  private static final String PLAY_WS_INSTRUMENTATION_FIELD = "playWSInstrumentation";

  private static final String OBJECT_TYPE = "Ljava/lang/Object;";

  /**
   * Transformers chained with andThen run in the order written: classes and prerequisites are
   * added first, then fields and accessors, then constructor code, then the loadExtensions hook.
   * The data argument carries the Akka version used for the constructor descriptor.
   */
  public static final TransformerAdder<AkkaInstrumenterData> instance =
      (builder, data) ->
          builder.transform(EXTENDED_ACTOR_SYSTEM,
              new ItemAddingTransformer(data, Collections.emptyList(), NameAndAccess.convert(HAS_INSTRUMENTATION_METHOD, INSTRUMENTATION_METHOD, SELF_ADDRESS_METHOD))
                  //Play
                  .andThen(Helpers.addScalaVars(data, EXTENDED_ACTOR_SYSTEM, PLAY_WS_INSTRUMENTATION_FIELD, OBJECT_TYPE)))
              .transform(ACTOR_SYSTEM_IMPL,
                  new ClassAddingTransformer(data, "akka/actor/InstrumentationEventStreamListener", "akka/actor/InstrumentationOnTerminationRunnable")
                      // the dispatcher prerequisites are created with the system; their replacement
                      // is transformed and defined first, as the superclass of their extension
                      .andThen(Helpers.addClass(data, "akka/dispatch/DefaultDispatcherPrerequisitesExtension", "akka/dispatch/DefaultDispatcherPrerequisites"))

                      .andThen(new ItemAddingTransformer(data, Arrays.asList(
                          new NameAndAccess("hasInstrumentation", Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL),
                          new NameAndAccess("instrumentation", Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL),
                          new NameAndAccess("cnmSelfAddress")
                      ),
                          NameAndAccess.convert(HAS_INSTRUMENTATION_METHOD, HAS_INSTRUMENTATION_ASSIGN_METHOD,
                              INSTRUMENTATION_METHOD, INSTRUMENTATION_ASSIGN_METHOD,
                              SELF_ADDRESS_METHOD, SELF_ADDRESS_ASSIGN_METHOD),
                          INSTRUMENTED_ACTOR_SYSTEM_IMPL))

                      .andThen(new CodeInsertingTransformer(data, getConstructorSignature(data),
                          new CodeInsertingTransformer.AfterAssignmentInsertionPoint("log")
                              .andThen(new CodeInsertingTransformer.AfterCallAddingInsertionPoint("akka/dispatch/DefaultDispatcherPrerequisites",
                                  "<init>(Ljava/util/concurrent/ThreadFactory;Lakka/event/EventStream;Lakka/actor/Scheduler;Lakka/actor/DynamicAccess;Lakka/actor/ActorSystem$Settings;Lakka/dispatch/Mailboxes;Lscala/Option;)V",
                                  visitor -> {
                                    // Leaves this on the stack and calls withSystem on the freshly
                                    // built prerequisites, so dispatchers receive the actor
                                    // system.
                                    visitor.visitVarInsn(Opcodes.ALOAD, 0);
                                    // The descriptor returns a DefaultDispatcherPrerequisites, so
                                    // the result of withSystem replaces the original reference on
                                    // the operand stack, and the constructor goes on with the
                                    // returned object.
                                    visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "akka/dispatch/DefaultDispatcherPrerequisites", "withSystem", "(Lakka/actor/ActorSystemImpl;)Lakka/dispatch/DefaultDispatcherPrerequisites;", false);
                                  })),
                          INSTRUMENTED_ACTOR_SYSTEM_IMPL, "initializeInstrumentation()V"))

                      .andThen(new CodeInsertingTransformer(data, "loadExtensions()V",
                          new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                          INSTRUMENTED_ACTOR_SYSTEM_IMPL, "callActorSystemStarted()V"))
          );

  /**
   * The constructor descriptor must match the detected Akka version exactly, or the insertion
   * point is not found.
   */
  private static String getConstructorSignature(AkkaInstrumenterData data) {
    // This four-argument form is used when the version is below AKKA_24_VERSION.
    String result = "<init>(Ljava/lang/String;Lcom/typesafe/config/Config;Ljava/lang/ClassLoader;Lscala/Option;)V";
    // After 2.4.14 the constructor also takes an ActorSystemSetup; 2.4 through 2.4.14 add a second
    // Option; older versions have four arguments.
    if(data.getVersion().compareTo(AkkaVersions.AKKA_2414_VERSION) > 0) {
      // compareTo must be strictly greater than zero, so version 2.4.14 itself is not handled
      // here. It passes the next check instead and gets the five-argument form.
      result = "<init>(Ljava/lang/String;Lcom/typesafe/config/Config;Ljava/lang/ClassLoader;Lscala/Option;Lscala/Option;Lakka/actor/setup/ActorSystemSetup;)V";
    } else if (data.getVersion().compareTo(AkkaVersions.AKKA_24_VERSION) >= 0) {
      // For example, a detected 2.4.2 is not above 2.4.14 but is at least 2.4, so it gets the
      // constructor with two Option parameters.
      result = "<init>(Ljava/lang/String;Lcom/typesafe/config/Config;Ljava/lang/ClassLoader;Lscala/Option;Lscala/Option;)V";
    }
    return result;
  }

}
