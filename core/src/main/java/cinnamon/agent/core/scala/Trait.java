package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

/**
 * Method names of a Scala trait. Before 2.12 trait bodies live in static methods of "Name$class"
 * that take the self type first; from 2.12 they are default methods of the interface.
 */
public class Trait extends Class {

    private final String selfType;

    public Trait(final Version scalaVersion, final String traitName) {
        this(scalaVersion, traitName, traitName);
    }

    public Trait(final Version scalaVersion, final String traitName, final String selfType) {
        super(scalaVersion, traitName);
        this.selfType = selfType;
    }

    public String getTraitName() {
        return getClassName();
    }

    public String getImplementationName() {
        return isScala211() ? getTraitName() + "$class" : getTraitName();
    }

    @Override
    public String getMethod(final String name, final String args, final String result) {
        return isScala211() ? name + "(L" + selfType + ";" + args + ")" + result : super.getMethod(name, args, result);
    }

    public String getMethod(final String name) {
        return getMethod(name, "", "V");
    }

    public String getPrivateMethod(final String name, final String args, final String result) {
        return getMethod(mangle(getTraitName()) + "$$" + name, args, result);
    }

    public String getReachablePrivateAssignment(final String field, final String type) {
        return mangle(getTraitName()) + "$$" + field + "_$eq(" + type + ")V";
    }
}
