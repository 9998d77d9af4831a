package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

/**
 * Method names of a Scala class as the compiler of the given Scala version emits them. Before 2.12
 * a private method that a trait or companion calls is made public under a mangled name.
 */
public class Class {

    protected final Version scalaVersion;
    private final String className;

    public Class(final Version scalaVersion, final String className) {
        this.scalaVersion = scalaVersion;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    protected boolean isScala211() {
        return scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0;
    }

    /**
     * "pkg/A$B" becomes "pkg$A$B", the prefix of mangled member names.
     */
    protected static String mangle(final String name) {
        return name.replace('/', '$');
    }

    public String getMethod(final String name, final String args, final String result) {
        return name + "(" + args + ")" + result;
    }

    public String getPublicToPrivateMethod(final String name) {
        return getPublicToPrivateMethod(name, "", "V");
    }

    /**
     * A private method that Scala 2.11 made public under its mangled name, and 2.12 keeps private.
     */
    public String getPublicToPrivateMethod(final String name, final String args, final String result) {
        return (isScala211() ? mangle(className) + "$$" + name : name) + "(" + args + ")" + result;
    }

    public String getReachablePrivateMethod(final String name) {
        return getReachablePrivateMethod(name, "", "V");
    }

    /**
     * A private method reached from elsewhere, under its mangled name in every Scala version.
     */
    public String getReachablePrivateMethod(final String name, final String args, final String result) {
        return mangle(className) + "$$" + name + "(" + args + ")" + result;
    }
}
