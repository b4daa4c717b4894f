/*
 * Stand-in for the outside class-file library: the interfaces a class declares directly.
 */
package com.ibm.toad.cfparse;

public class InterfaceList {
    private final ClassFile cf;

    InterfaceList(ClassFile cf) {
        this.cf = cf;
    }

    public int length() {
        return cf.node.interfaces.size();
    }

    /** The dotted interface name, as a String. */
    public Object get(int i) {
        return getInterfaceName(i);
    }

    public String getInterfaceName(int i) {
        return cf.node.interfaces.get(i).replace('/', '.');
    }
}
