/*
 * Stand-in for the outside class-file library: the live list of a class file's fields.
 */
package com.ibm.toad.cfparse;

import com.ibm.toad.cfparse.utils.CPUtils;
import java.util.List;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldNode;

public class FieldInfoList {
    /** Modifier words; word i stands for flag 1 << i. */
    private static final String[] WORDS = "public private protected static final synchronized volatile transient native interface abstract strictfp"
            .split(" ");
    private final ClassFile cf;

    FieldInfoList(ClassFile cf) {
        this.cf = cf;
    }

    /** The access flag of a modifier word, or 0 when the word is none. */
    static int modifier(String word) {
        for (int i = 0; i < WORDS.length; i++) {
            if (WORDS[i].equals(word)) {
                return 1 << i;
            }
        }
        return 0;
    }

    static int modifiers(String[] words, int upto) {
        int access = 0;
        for (int i = 0; i < upto; i++) {
            access |= modifier(words[i]);
        }
        return access;
    }

    private List<FieldInfo> list() {
        return cf.fieldInfos;
    }

    public int length() {
        return list().size();
    }

    public FieldInfo get(int i) {
        return list().get(i);
    }

    /** Appends a field from a declaration "[modifiers] type name [= value]". */
    public FieldInfo add(String decl) {
        int eq = decl.indexOf('=');
        String[] head = decl.substring(0, eq < 0 ? decl.length() : eq).trim().split("\\s+");
        String type = head[head.length - 2];
        Object value = null;
        if (eq >= 0) {
            String v = decl.substring(eq + 1).trim();
            if (type.equals("long")) {
                value = Long.valueOf(v.replaceAll("[lL]$", ""));
            } else if (type.equals("float") || type.equals("double")) {
                value = type.equals("float") ? (Object) Float.valueOf(v) : (Object) Double.valueOf(v);
            } else if (type.equals("java.lang.String")) {
                value = v.replaceAll("^\"|\"$", "");
            } else {
                value = v.equals("true") ? 1 : v.equals("false") ? 0 : Integer.parseInt(v);
            }
        }
        FieldNode node = new FieldNode(Opcodes.ASM9, modifiers(head, head.length - 2), head[head.length - 1],
                CPUtils.java2internal(type), null, value);
        FieldInfo fi = new FieldInfo(node);
        cf.node.fields.add(node);
        list().add(fi);
        return fi;
    }

    /** As add, and the field is static. */
    public FieldInfo addStatic(ClassFile classFile, String decl) {
        FieldInfo fi = add(decl);
        fi.setAccess(fi.getAccess() | Opcodes.ACC_STATIC);
        return fi;
    }
}
