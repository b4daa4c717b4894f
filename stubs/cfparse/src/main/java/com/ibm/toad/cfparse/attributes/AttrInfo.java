/*
 * Stand-in for the outside class-file library: one attribute, known by its name.
 */
package com.ibm.toad.cfparse.attributes;

public class AttrInfo {
    private final String name;
    private final Runnable remover;

    /** remover takes the attribute out of its owner; null when that is not supported. */
    public AttrInfo(String name, Runnable remover) {
        this.name = name;
        this.remover = remover;
    }

    public String getName() {
        return name;
    }

    void removeFromOwner() {
        if (remover == null) {
            throw new UnsupportedOperationException("cannot remove attribute " + name);
        }
        remover.run();
    }

    public String toString() {
        return name;
    }
}
