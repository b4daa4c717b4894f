/*
 * Stand-in for the outside class-file library: the attributes of a class, method or code
 * attribute, listed by name in class-file order.
 */
package com.ibm.toad.cfparse.attributes;

import java.util.List;
import java.util.function.Function;

public class AttrInfoList {
    private final Object owner;
    private final List<AttrInfo> list;
    private final Function<String, AttrInfo> adder;

    /**
     * owner is the element the attributes belong to; adder creates and attaches a new empty
     * attribute (null when adding is not supported).
     */
    public AttrInfoList(Object owner, List<AttrInfo> list, Function<String, AttrInfo> adder) {
        this.owner = owner;
        this.list = list;
        this.adder = adder;
    }

    public Object getOwner() {
        return owner;
    }

    public int length() {
        return list.size();
    }

    public AttrInfo get(int i) {
        return list.get(i);
    }

    /** The first attribute with that name, or null. */
    public AttrInfo get(String name) {
        for (AttrInfo a : list) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** Adds an attribute with that name and an empty body. */
    public AttrInfo add(String name) {
        if (adder == null) {
            throw new UnsupportedOperationException("cannot add attribute " + name);
        }
        AttrInfo a = adder.apply(name);
        list.add(a);
        return a;
    }

    public void remove(int i) {
        list.get(i).removeFromOwner();
        list.remove(i);
    }

    public String toString() {
        return list.toString();
    }
}
