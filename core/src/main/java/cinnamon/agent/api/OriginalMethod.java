package cinnamon.agent.api;

/**
 * Placeholders for wrapper methods: MethodWrappingClassVisitor replaces each call with a call to
 * the wrapped original, passing on the wrapper's own arguments. Called unrewritten, they throw.
 */
public final class OriginalMethod {

  private OriginalMethod() {
  }

  public static void callVoid() {
    throw notRewritten();
  }

  public static boolean callBoolean() {
    throw notRewritten();
  }

  public static int callInt() {
    throw notRewritten();
  }

  public static long callLong() {
    throw notRewritten();
  }

  public static <T> T call() {
    throw notRewritten();
  }

  private static IllegalStateException notRewritten() {
    return new IllegalStateException("not rewritten by the agent");
  }
}
