/*
 * Stand-in for the outside class-file library: one field of a class file.
 */
package com.ibm.toad.cfparse;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public class FieldInfo {
    private final FieldNode node;

    FieldInfo(FieldNode node) {
        this.node = node;
    }

    FieldNode getNode() {
        return node;
    }

    public String getName() {
        return node.name;
    }

    public int getAccess() {
        return node.access;
    }

    public void setAccess(int access) {
        node.access = access;
    }

    /** Java name of the field's type, such as "long". */
    public String getType() {
        return Type.getType(node.desc).getClassName();
    }

    public String toString() {
        return getType() + " " + node.name;
    }
}
