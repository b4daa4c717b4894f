/*
 * Stand-in for the outside class-file library: the constant pool handle of one class file. It
 * keeps the constants that instruction text shows only as
 * "@<n>" (dynamic call sites, method handles, dynamic constants).
 */
package com.ibm.toad.cfparse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConstantPool {
    /** Global, so that an "@<n>" copied into another class file is not found there. */
    private static final AtomicInteger NEXT = new AtomicInteger();
    private final Map<Integer, Object> opaque = new HashMap<Integer, Object>();
    private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

    /** The number under which an opaque constant is shown in instruction text. */
    public synchronized int opaqueId(Object constant) {
        Integer id = ids.get(constant);
        if (id == null) {
            id = NEXT.incrementAndGet();
            ids.put(constant, id);
            opaque.put(id, constant);
        }
        return id;
    }

    /** The opaque constant with that number, or null when it does not belong to this class file. */
    public synchronized Object opaque(int id) {
        return opaque.get(id);
    }
}
