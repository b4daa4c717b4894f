/*
 * Stand-in for the probe run time's switchboard (another component, not one of this toolkit's
 * parts), read by the request callback conditions. The controlling side sets these; here they come
 * from the system properties am.probe.mod_level and am.probe.l2CallbackMask (default 0).
 */
package com.welnomex.probe;

public class ProbeSystem {
    public static int mod_level = Integer.getInteger("am.probe.mod_level", 0).intValue();

    public static int l2CallbackMask = Integer.getInteger("am.probe.l2CallbackMask", 0).intValue();
}
