/*
 * Stand-in for the outside class-file library: the live list of a class file's methods.
 */
package com.ibm.toad.cfparse;

import com.ibm.toad.cfparse.utils.CPUtils;
import java.util.List;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

public class MethodInfoList {
    private final ClassFile cf;

    MethodInfoList(ClassFile cf) {
        this.cf = cf;
    }

    private List<MethodInfo> list() {
        return cf.methodInfos;
    }

    public int length() {
        return list().size();
    }

    public MethodInfo get(int i) {
        return list().get(i);
    }

    /**
     * Appends a method from a declaration such as "public static int foo(int, java.lang.String[])"
     * (modifiers optional, return type void when missing, parameters optional). The method gets
     * an empty Code attribute, unless abstract or native, with max_locals covering its arguments.
     */
    public MethodInfo add(String decl) {
        int paren = decl.indexOf('(');
        String[] head = decl.substring(0, paren < 0 ? decl.length() : paren).trim().split("\\s+");
        String name = head[head.length - 1];
        int access = FieldInfoList.modifiers(head, head.length - 1);
        String ret = "void";
        if (head.length > 1 && FieldInfoList.modifier(head[head.length - 2]) == 0) {
            ret = head[head.length - 2];
        }
        if (name.equals("<clinit>")) {
            access |= Opcodes.ACC_STATIC;
        }
        String params = paren < 0 ? "" : decl.substring(paren + 1, decl.lastIndexOf(')'));
        String desc = CPUtils.java2internal(ret + " " + name + "(" + params + ")");
        desc = desc.substring(desc.indexOf(' ') + 1);
        MethodNode node = new MethodNode(Opcodes.ASM9, access, name, desc, null, null);
        node.maxLocals = (Type.getArgumentsAndReturnSizes(desc) >> 2) - ((access & Opcodes.ACC_STATIC) != 0 ? 1 : 0);
        MethodInfo mi = new MethodInfo(node, true);
        cf.node.methods.add(node);
        list().add(mi);
        return mi;
    }

    public void remove(int i) {
        cf.node.methods.remove(list().remove(i).getNode());
    }
}
