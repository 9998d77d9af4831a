/*
 * Runs CoreAgent.main on a temporary class directory holding a copy of Greeter, with a delegate
 * whose single filter maps Greeter to the transformer under test, and then inspects the class
 * file. A successful transformation rewrites the file in place. A failing one leaves the file
 * byte-for-byte unchanged, unless -fatal-errors is given, in which case main throws
 * FailedInstrumentationException.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AccessChangingTransformer;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Opcodes;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The offline mode as `java -jar` runs it: CoreAgent.main over a class directory.
 */
public class CoreAgentTest {

  static final String GREETER = "cinnamon/agent/core/fixtures/Greeter";

  /**
   * The filter covers the whole fixtures package prefix, but the list it returns only holds a
   * transformer for GREETER.
   */
  static AgentDelegate delegate(AgentBuilder.Transformer transformer) {
    return new AgentDelegate() {
      @Override
      public List<TransformerFilterAdder> getTransformerFilterAdders() {
        return Collections.singletonList(builder -> builder.filterStartsWith("cinnamon/agent/core/fixtures/",
            (resources, name) -> new AgentBuilder.TransformerBuilder.Default().transform(GREETER, transformer).getTransformers()));
      }

      @Override
      public String infoGreetingMessage() {
        return "Test agent";
      }
    };
  }

  /** A class directory holding a copy of Greeter. */
  static Path classDirectory() throws Exception {
    // A new temporary directory on each call means every test starts from the unmodified Greeter
    // bytes.
    Path directory = Files.createTempDirectory("classes");
    Path greeter = directory.resolve(GREETER + ".class");
    Files.createDirectories(greeter.getParent());
    // The class is copied from the test class path to the same package path under the directory,
    // which is where -d makes the agent look for it.
    Files.copy(CoreAgentTest.class.getResourceAsStream("/" + GREETER + ".class"), greeter);
    return directory;
  }

  @Test
  public void rewritesTheClassDirectoryInPlace() throws Exception {
    Path directory = classDirectory();
    // The requested class access adds ACC_FINAL to public and super; -loglevel debug only raises
    // verbosity.
    CoreAgent.main(new String[]{"-d", directory.toString(), "-loglevel", "debug"},
        delegate(new AccessChangingTransformer(null, new NameAndAccess(GREETER, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_FINAL))));
    ClassReader rewritten = new ClassReader(Files.readAllBytes(directory.resolve(GREETER + ".class")));
    // Masking with ACC_FINAL checks only the final bit of the rewritten file's access flags.
    assertEquals(Opcodes.ACC_FINAL, rewritten.getAccess() & Opcodes.ACC_FINAL);
  }

  @Test
  public void endsOnTheFirstFailureOnlyWithFatalErrors() throws Exception {
    Path directory = classDirectory();
    byte[] original = Files.readAllBytes(directory.resolve(GREETER + ".class"));
    // Greeter has no missing()V method, so the transformation cannot finish.
    AgentDelegate failing = delegate(new AccessChangingTransformer(null, Collections.emptyList(), NameAndAccess.convert("missing()V")));
    CoreAgent.main(new String[]{"-d", directory.toString()}, failing);
    // Without -fatal-errors the failure is not thrown, and the file keeps its original bytes.
    assertArrayEquals(original, Files.readAllBytes(directory.resolve(GREETER + ".class")));
    try {
      // The same failing delegate now has to propagate FailedInstrumentationException out of main.
      CoreAgent.main(new String[]{"-d", directory.toString(), "-fatal-errors"}, failing);
      fail("-fatal-errors must end the run");
    } catch (FailedInstrumentationException expected) {
    }
  }
}
