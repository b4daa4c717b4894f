/*
 * Stand-in for the outside class-file library: conversions between Java names and descriptors.
 */
package com.ibm.toad.cfparse.utils;

import org.objectweb.asm.Type;

public final class CPUtils {
    private static final String PRIMS = "void:V boolean:Z byte:B char:C short:S int:I long:J float:F double:D";

    private CPUtils() {
    }

    /**
     * A Java name ("long", "java.lang.String[]") becomes a descriptor; a declaration without
     * modifiers (" void main(java.lang.String[])") becomes "main ([Ljava/lang/String;)V".
     */
    public static String java2internal(String s) {
        s = s.trim();
        int paren = s.indexOf('(');
        if (paren < 0) {
            if (s.endsWith("[]")) {
                return "[" + java2internal(s.substring(0, s.length() - 2));
            }
            int p = PRIMS.indexOf(s + ":");
            if (s.length() > 0 && p >= 0 && (p == 0 || PRIMS.charAt(p - 1) == ' ')) {
                return String.valueOf(PRIMS.charAt(p + s.length() + 1));
            }
            return "L" + s.replace('.', '/') + ";";
        }
        String[] head = s.substring(0, paren).trim().split("\\s+");
        String name = head[head.length - 1];
        String ret = head.length > 1 ? head[head.length - 2] : "void";
        StringBuilder sb = new StringBuilder(name).append(" (");
        String params = s.substring(paren + 1, s.lastIndexOf(')')).trim();
        if (params.length() > 0) {
            for (String p : params.split(",")) {
                sb.append(java2internal(p));
            }
        }
        return sb.append(')').append(java2internal(ret)).toString();
    }

    /**
     * A method descriptor becomes "ret (p1, p2)", a field descriptor a Java name; anything else is
     * taken as a Java name already and only has '/' turned into '.'.
     */
    public static String internal2java(String s) {
        if (s.startsWith("(")) {
            StringBuilder sb = new StringBuilder(Type.getReturnType(s).getClassName()).append(" (");
            Type[] args = Type.getArgumentTypes(s);
            for (int i = 0; i < args.length; i++) {
                sb.append(i > 0 ? "," : "").append(args[i].getClassName());
            }
            return sb.append(')').toString();
        }
        if ((s.length() == 1 && "VZBCSIJFD".indexOf(s.charAt(0)) >= 0) || s.startsWith("[")
                || (s.startsWith("L") && s.endsWith(";"))) {
            return Type.getType(s).getClassName();
        }
        return s.replace('/', '.');
    }

    public static String dots2slashes(String s) {
        return s.replace('.', '/');
    }
}
