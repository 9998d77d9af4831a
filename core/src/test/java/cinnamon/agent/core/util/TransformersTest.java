/*
 * Covers the transformers end to end on the fixture class Greeter. helperJar first compiles a
 * same-name copy of Greeter and packs it, with the hook and helper classes, into
 * agent-jars/core-test.jar, which ClassBytesLoader then reads. Most tests build a transformer
 * chain, run it through a ClassTransformer whose one filter maps Greeter to that chain, define the
 * resulting bytes in a new IsolatedLoader and call the resulting methods by reflection. Other
 * tests check ClassTransformer under parallel loading, that no descriptor stays open on the helper
 * jar, ConstantAssignmentChecker, and ClassInfoFactory's assignability answers made from class
 * bytes.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.FailedInstrumentationException;
import cinnamon.agent.core.asm.ClassInfoFactory;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.fixtures.Events;
import cinnamon.shaded.asm.ClassReader;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each transformer through the agent's ClassTransformer over Greeter, with helper code read
 * from a nested jar the way the areas read theirs, and loads the result.
 */
public class TransformersTest {

  static final String FIXTURES = "cinnamon/agent/core/fixtures/";
  static final String GREETER = FIXTURES + "Greeter";
  static final String HOOKS = FIXTURES + "GreeterHooks";
  /**
   * Name and descriptor of the add(String) call that the call insertion points match in compute
   * and shout.
   */
  static final String ADD = "add(Ljava/lang/String;)V";

  /** The same-name copy of Greeter that the helper jar holds. */
  static final String GREETER_COPY = "package cinnamon.agent.core.fixtures;\n" +
      "public class Greeter {\n" +
      "  public int counter;\n" +
      "  public String greet() { return \"replaced\"; }\n" +
      "  public String wrapped() { return \"around \" + originalWrapped(); }\n" +
      "  public String originalWrapped() { return null; }\n" +
      "  public int counter() { return counter + 7; }\n" +
      "}\n";

  /**
   * Set once in helperJar and shared by every test, so all of them read helper code from the same
   * jar.
   */
  static ClassBytesLoader loader;

  /** Writes agent-jars/core-test.jar on the class path: the hooks, an added class and the copy. */
  @BeforeClass
  public static void helperJar() throws IOException {
    // The directory the test classes were loaded from; the jar is written inside it so that it
    // ends up on the class path.
    Path classes = Paths.get(TransformersTest.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    Path copy = Files.createTempDirectory("copy");
    Path source = Files.write(copy.resolve("Greeter.java"), GREETER_COPY.getBytes());
    // The copy is compiled for release 8 into its own temporary directory, so it does not
    // overwrite the real Greeter; a non-zero exit code fails the setup.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", copy.toString(), source.toString()));
    Files.createDirectories(classes.resolve("agent-jars"));
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(classes.resolve("agent-jars/core-test.jar")))) {
      for (Path file : Arrays.asList(classes.resolve(HOOKS + ".class"), classes.resolve(FIXTURES + "AddedHelper.class"), copy.resolve(GREETER + ".class"))) {
        // Each entry name is the file's path relative to its own root, which yields package paths
        // such as cinnamon/agent/core/fixtures/Greeter.class for both the copy and the test
        // classes.
        jar.putNextEntry(new ZipEntry((file.startsWith(copy) ? copy : classes).relativize(file).toString()));
        jar.write(Files.readAllBytes(file));
      }
    }
    // The loader is given the jar's bare name, the same name that
    // getResource("/agent-jars/core-test.jar") later finds.
    loader = new ClassBytesLoader("core-test.jar");
  }

  /** A fresh loader for each transformed Greeter; every other class comes from the test's own. */
  static final class IsolatedLoader extends ClassLoader {
    /**
     * Resources over this loader are used both to read Greeter's original bytes and to define the
     * transformed class in this loader.
     */
    final Resources resources = Resources.in(this);

    IsolatedLoader() {
      super(TransformersTest.class.getClassLoader());
    }
  }

  static AgentBuilder.ClassTransformer classTransformer(AgentBuilder.Transformer transformer, boolean fatalErrors) {
    // The filter ignores the resources and class name it is given and always maps GREETER to the
    // one transformer.
    AgentBuilder.TransformerFilter filter = (resources, name) -> new AgentBuilder.TransformerBuilder.Default().transform(GREETER, transformer).getTransformers();
    // With fatalErrors false a failed transformation returns the input bytes unchanged; with true
    // it throws FailedInstrumentationException, as leavesTheBytesUnchangedWhenATargetIsMissing
    // checks.
    return new AgentBuilder.ClassTransformer(Collections.singletonList(new AgentBuilder.Mapping<>(GREETER, filter)), fatalErrors);
  }

  static Object greeter(AgentBuilder.Transformer transformer, IsolatedLoader isolated) throws Exception {
    byte[] bytes = isolated.resources.getClassBytes(GREETER);
    // The transformed class is defined in the isolated loader before loadClass, so loadClass
    // returns that class and not the test's own Greeter.
    isolated.resources.addClass(GREETER, classTransformer(transformer, false).transform(GREETER, bytes, isolated.resources));
    // The String constructor gets "Ann", the name that shows up in the expected results such as
    // "named Ann" and "original Ann".
    return isolated.loadClass(GREETER.replace('/', '.')).getConstructor(String.class).newInstance("Ann");
  }

  static Object greeter(AgentBuilder.Transformer transformer) throws Exception {
    return greeter(transformer, new IsolatedLoader());
  }

  /**
   * Takes the first public method with a matching name and argument count, so overloads with the
   * same arity are not told apart.
   */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(target, args);
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void inlinesHelperBodiesAtEachInsertionPoint() throws Exception {
    // Events.LOG is static and shared between tests, so it is cleared before this test expects an
    // exact sequence of entries.
    Events.LOG.clear();
    Object greeter = greeter(
        new CodeInsertingTransformer(loader, "<init>(Ljava/lang/String;)V",
            new CodeInsertingTransformer.AfterAssignmentInsertionPoint("name").andThen(new CodeInsertingTransformer.BeforeReturnInsertionPoint()),
            HOOKS, "afterName(Ljava/lang/String;)V")
            .andThen(new CodeInsertingTransformer(loader, "compute(I)I",
                new CodeInsertingTransformer.BeforeCallInsertionPoint(FIXTURES + "Events", ADD).andThen(new CodeInsertingTransformer.AfterCallInsertionPoint(ADD)),
                HOOKS, "aroundMid(I)V")));
    // the helper's own local must not overwrite r, which compute still needs after the call
    assertEquals(40, call(greeter, "compute", 3));
    // The constructor's two insertion points each log "named Ann". In compute, the hook runs
    // before and after the add call, with "mid" between the two runs.
    assertEquals(Arrays.asList("named Ann", "named Ann", "hook 102", "mid", "hook 102"), Events.LOG);
  }

  @Test
  public void addsCodeAroundCallsAndRedirectsThem() throws Exception {
    String append = "append(Ljava/lang/String;)Ljava/lang/StringBuilder;";
    String shout = "shout(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/lang/String;";
    Object greeter = greeter(
        Helpers.insertChainCall(loader, GREETER, shout, "java/lang/StringBuilder", append, new int[]{2}, "java/lang/StringBuilder", append)
            .andThen(Helpers.redirectCallStatically(loader, GREETER, shout, "java/lang/StringBuilder", "toString()Ljava/lang/String;", new int[]{2},
                HOOKS, "render(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/lang/String;")));
    // The expected string combines the chained append that insertChainCall adds with the toString
    // call redirected to render.
    assertEquals("hey Ann!|!", call(greeter, "shout", new StringBuilder("hey "), "!"));
  }

  @Test
  public void replacesAddsAndRenamesFromTheSameNameCopy() throws Exception {
    // All three transformers draw on the same-name copy, and andThen makes them a single
    // transformation of Greeter.
    Object greeter = greeter(
        Helpers.replaceMethod(loader, "greet()Ljava/lang/String;")
            .andThen(Helpers.replaceMethodAndKeepOriginal(loader, "wrapped()Ljava/lang/String;"))
            .andThen(new ItemAddingTransformer(loader, NameAndAccess.convert("counter"), NameAndAccess.convert("counter()I"))));
    assertEquals("replaced", call(greeter, "greet"));
    // The copy's wrapped returns "around " + originalWrapped(). Since originalWrapped now runs
    // Greeter's own wrapped body and returns "original Ann", the result is "around original Ann".
    assertEquals("around original Ann", call(greeter, "wrapped"));
    assertEquals("original Ann", call(greeter, "originalWrapped"));
    // The counter field and counter() both come from the copy, so setting the field to 5 gives 5 +
    // 7 = 12.
    greeter.getClass().getField("counter").setInt(greeter, 5);
    assertEquals(12, call(greeter, "counter"));
  }

  @Test
  public void wrapsAMethodAroundItsOriginal() throws Exception {
    Object greeter = greeter(Helpers.wrapMethods(loader, HOOKS, "count(I)I"));
    // The wrapper's result for 3 is 106, while the original body, kept as count$$original, still
    // returns 6.
    assertEquals(106, call(greeter, "count", 3));
    assertEquals(6, call(greeter, "count$$original", 3));
  }

  @Test
  public void copiesALambdaTogetherWithItsBody() throws Exception {
    // Here HOOKS is the source class. The synthetic lambda$later$0 is listed next to later because
    // the lambda created by later needs its body method in the target class.
    Object greeter = greeter(new ItemAddingTransformer(loader, Collections.emptyList(),
        NameAndAccess.convert("later()Ljava/util/function/Supplier;", "lambda$later$0()Ljava/lang/String;"), HOOKS));
    assertEquals("later Ann", ((Supplier<?>) call(greeter, "later")).get());
  }

  @Test
  public void keepsEveryMatcherThatFiltersAddWhileClassesLoadInParallel() throws Exception {
    AtomicInteger asked = new AtomicInteger();
    // This matcher never matches; it only counts how often it is asked. copy returns the same
    // instance, so every registration shares one counter.
    AgentBuilder.TransformerMatcher never = new AgentBuilder.TransformerMatcher(null) {
      @Override
      public AgentBuilder.TransformerMatcher copy(AgentBuilder.Transformer replacement) {
        return this;
      }

      @Override
      public boolean matches(String className, ClassReader reader, Resources resources, ClassInfoFactory factory) {
        asked.incrementAndGet();
        return false;
      }
    };
    // each inner class of Greeter installs one more matcher under Greeter
    AgentBuilder.ClassTransformer transformer = new AgentBuilder.ClassTransformer(Collections.singletonList(new AgentBuilder.Mapping<>(GREETER,
        (resources, name) -> name.contains("$") ? Collections.singletonList(new AgentBuilder.Mapping<>(GREETER, never)) : AgentBuilder.EMPTY_TRANSFORMER_LIST)), false);
    Resources resources = Resources.in(getClass().getClassLoader());
    byte[] bytes = resources.getClassBytes(GREETER);
    ExecutorService threads = Executors.newFixedThreadPool(4);
    List<Future<byte[]>> loads = new ArrayList<>();
    // 800 inner-class names are transformed on four threads; each name contains "$", so each one
    // adds one more matcher under GREETER.
    for (int i = 0; i < 800; i++) {
      String name = GREETER + "$" + i;
      loads.add(threads.submit(() -> transformer.transform(name, bytes, resources)));
    }
    for (Future<byte[]> load : loads) load.get();
    threads.shutdown();
    // The counter is reset so that only the matchers asked during the final transform of GREETER
    // are counted; 800 means that no registration was lost.
    asked.set(0);
    transformer.transform(GREETER, bytes, resources);
    assertEquals(800, asked.get());
  }

  @Test
  public void leavesNoHelperJarOpen() throws Exception {
    loader.getClassBytes(HOOKS);
    AgentBuilder.Transformer.getClassReader(loader, HOOKS);
    assertTrue(loader.getClassesStartingWith(FIXTURES).contains(HOOKS));
    // JarJar.load returns the file that the nested jar is loaded from; both it and the source jar
    // are resolved to real paths so they can be compared with the descriptor targets.
    Path copy = JarJar.load("core-test.jar").toPath().toRealPath();
    Path source = Paths.get(getClass().getResource("/agent-jars/core-test.jar").toURI()).toRealPath();
    // Every descriptor the process holds open is listed under /proc/self/fd; readSymbolicLink
    // gives the file that a descriptor refers to.
    try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path descriptor : open) {
        Path file = Files.isSymbolicLink(descriptor) ? Files.readSymbolicLink(descriptor) : descriptor;
        assertFalse(file.toString(), file.equals(copy) || file.equals(source));
      }
    }
  }

  @Test
  public void replacesTheWholeClass() throws Exception {
    IsolatedLoader isolated = new IsolatedLoader();
    byte[] bytes = isolated.resources.getClassBytes(GREETER);
    isolated.resources.addClass(GREETER, classTransformer(new ClassReplacingTransformer(loader, GREETER), false).transform(GREETER, bytes, isolated.resources));
    // The no-argument constructor is used because the replacing class is the copy, which declares
    // no constructor and so has only the default one.
    Object greeter = isolated.loadClass(GREETER.replace('/', '.')).newInstance();
    assertEquals("replaced", call(greeter, "greet"));
  }

  @Test
  public void addsClassesOnceAfterTheirRequirements() throws Exception {
    IsolatedLoader isolated = new IsolatedLoader();
    // AddedHelper is added together with RequiredBase, which the assertions below show is its
    // superclass.
    AgentBuilder.Transformer adding = Helpers.addClass(loader, FIXTURES + "AddedHelper", FIXTURES + "RequiredBase");
    greeter(adding, isolated);
    // a second class transformed with the same addition defines nothing again
    byte[] bytes = isolated.resources.getClassBytes(GREETER);
    // A second transformation with fatal errors on must still succeed and return new bytes, even
    // though both classes are already defined.
    assertTrue(bytes != classTransformer(adding, true).transform(GREETER, bytes, isolated.resources));
    Class<?> added = isolated.loadClass("cinnamon.agent.core.fixtures.AddedHelper");
    // Both the added class and its superclass have to be defined in the isolated loader, not taken
    // from the test's own loader.
    assertSame(isolated, added.getClassLoader());
    assertSame(isolated, added.getSuperclass().getClassLoader());
  }

  @Test
  public void leavesTheBytesUnchangedWhenATargetIsMissing() {
    IsolatedLoader isolated = new IsolatedLoader();
    byte[] bytes = isolated.resources.getClassBytes(GREETER);
    AgentBuilder.Transformer missing = new ItemAddingTransformer(loader, Collections.emptyList(), NameAndAccess.convert("counter()I"))
        .andThen(new CodeInsertingTransformer(loader, "missing()V", new CodeInsertingTransformer.BeforeReturnInsertionPoint(), HOOKS, "afterName(Ljava/lang/String;)V"));
    // The very same array comes back, which shows that nothing from the chain was applied.
    assertSame(bytes, classTransformer(missing, false).transform(GREETER, bytes, isolated.resources));
    try {
      classTransformer(missing, true).transform(GREETER, bytes, isolated.resources);
      fail("a fatal error must end the transformation");
    } catch (FailedInstrumentationException expected) {
      // The cause's message names the member that could not be found.
      assertTrue(expected.getCause().getMessage().contains("missing()V"));
    }
  }

  @Test
  public void readsAConstantThatAMethodAssigns() throws Exception {
    Resources resources = Resources.in(getClass().getClassLoader());
    // The LibVersion fixture's constructor assigns the String "1.2.3" to its field current.
    assertEquals("1.2.3", ConstantAssignmentChecker.getValue(String.class, resources, FIXTURES + "LibVersion.class", "<init>", "current"));
    // LibVersion assigns a String rather than an Integer, and Missing.class cannot be found; both
    // cases end in an IOException.
    for (String resource : Arrays.asList(FIXTURES + "LibVersion.class", FIXTURES + "Missing.class")) {
      try {
        ConstantAssignmentChecker.getValue(Integer.class, resources, resource, "<init>", "current");
        fail("no Integer is assigned in " + resource);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void answersAssignabilityWithoutLoadingClasses() {
    Resources resources = Resources.in(getClass().getClassLoader());
    // The factory answers from the class bytes it reads through resources, so the last assertion
    // can check that AddedHelper was never loaded.
    ClassInfoFactory factory = ClassInfoFactory.using(resources);
    assertTrue(factory.getClassInfo(FIXTURES + "RequiredBase").isAssignableFrom(factory.getClassInfo(FIXTURES + "AddedHelper")));
    assertFalse(factory.getClassInfo(FIXTURES + "AddedHelper").isAssignableFrom(factory.getClassInfo(FIXTURES + "RequiredBase")));
    assertTrue(factory.getClassInfo("java/util/Collection").isAssignableFrom(factory.getClassInfo("java/util/ArrayList")));
    // A class with no class file still gets a ClassInfo, but its exists() returns false.
    assertFalse(factory.getClassInfo(FIXTURES + "Missing").exists());
    assertFalse(resources.isClassLoaded("cinnamon/agent/core/fixtures/AddedHelper"));
  }
}
