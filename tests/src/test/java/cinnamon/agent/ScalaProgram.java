package cinnamon.agent;

import scala.collection.immutable.List$;
import scala.util.Properties;

/** A small program on the Scala library that the agent tests start. */
public class ScalaProgram {
  public static void main(String[] args) {
    System.out.println("program ran on Scala " + Properties.versionNumberString() + " with " + List$.MODULE$.empty().size() + " items");
  }
}
