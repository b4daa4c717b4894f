/*
 * Example that plays the probe injector (the host, not part of this toolkit): a -javaagent whose
 * transformer hands each class being loaded to WSAMProbeInjectorManager.probeClass, as the
 * injector does, and keeps the bytes it gets back.
 */
package com.welnomex.probe;

import com.welnomex.bcm.bootstrap.WSAMProbeInjectorManager;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;

public class ProbeInjectorAgent implements ClassFileTransformer {
    private final WSAMProbeInjectorManager manager = new WSAMProbeInjectorManager();

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new ProbeInjectorAgent());
    }

    /**
     * The injector passes dotted names; null (unchanged) when the bytes come back the same.
     */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null) {
            return null;
        }
        byte[] probed = manager.probeClass(className.replace('/', '.'), classfileBuffer, loader);
        return Arrays.equals(probed, classfileBuffer) ? null : probed;
    }
}
