/*
 * Holds the proxy service's log message texts as a ListResourceBundle. Each public constant is a
 * lookup key, and CONTENTS pairs it with an English text that starts with the same id.
 */
package com.welnomex.proxy.resource;

import java.util.ListResourceBundle;

/**
 * The messages of the proxy service. Each key is its message id.
 */
public class ProxyLogMessages extends ListResourceBundle {

    /** Class name */
    public static final String CLASS_NAME = "com.welnomex.proxy.resource.ProxyLogMessages";

    /** {0} is the RMI port. */
    public static final String CYNQ0013E = "CYNQ0013E";

    /**
     * CYNQ0014E to CYNQ0017I have no placeholders, so they are logged without arguments.
     */
    public static final String CYNQ0014E = "CYNQ0014E";

    public static final String CYNQ0015E = "CYNQ0015E";

    public static final String CYNQ0016I = "CYNQ0016I";

    public static final String CYNQ0017I = "CYNQ0017I";

    /**
     * ListResourceBundle calls this to fill its lookup table, so getString(CYNQ0016I) returns the
     * whole text, id prefix included.
     */
    public Object[][] getContents() {
        return CONTENTS;
    }

    static final Object[][] CONTENTS = {
            { CYNQ0013E,
                    "CYNQ0013E The kernel proxy service could not be exported on RMI port {0}." },
            { CYNQ0014E,
                    "CYNQ0014E The kernel proxy service could not marshal its own stub." },
            { CYNQ0015E,
                    "CYNQ0015E The kernel proxy service could not join the kernel." },
            { CYNQ0016I,
                    "CYNQ0016I The kernel proxy service has started." },
            { CYNQ0017I,
                    "CYNQ0017I The kernel proxy service has stopped." } };
}
