package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.util.Textifier;
import cinnamon.shaded.asm.util.TraceClassVisitor;
import cinnamon.shaded.logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Passes every event on unchanged and logs, at trace level, the class as the next visitor receives
 * it: its members and their instructions.
 */
public class VerboseClassVisitor extends BaseClassVisitor {

  private static final Logger LOG = CoreAgent.getLog(VerboseClassVisitor.class.getSimpleName());

  private final String className;
  private final Textifier textifier = new Textifier();

  public VerboseClassVisitor(BaseClassVisitor next, String className) {
    super(next);
    this.className = className;
    this.cv = new TraceClassVisitor(next, textifier, null);
    workIsDone();
  }

  @Override
  protected String unfinishedWorkMessage() {
    return null;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    StringWriter text = new StringWriter();
    textifier.print(new PrintWriter(text));
    LOG.trace(() -> "Class " + className + ":" + System.lineSeparator() + text);
  }
}
