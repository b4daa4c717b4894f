/*
 * Stand-in for the outside class-file library: access-flag helpers.
 */
package com.ibm.toad.cfparse.utils;

import java.lang.reflect.Modifier;

public final class Access {
    private Access() {
    }

    /** Modifier words of a method's flags, such as "public static", or "" for none. */
    public static String getMethodAsString(int access) {
        return Modifier.toString(access & Modifier.methodModifiers());
    }

    public static boolean isFinal(int access) {
        return (access & Modifier.FINAL) != 0;
    }

    public static boolean isStatic(int access) {
        return (access & Modifier.STATIC) != 0;
    }

    public static boolean isPublic(int access) {
        return (access & Modifier.PUBLIC) != 0;
    }

    /** True unless the flags are those of an interface (or module). */
    public static boolean isClass(int access) {
        return (access & (0x0200 | 0x8000)) == 0;
    }
}
