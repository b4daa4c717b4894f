/*
 * Stand-in for the probe injector's host interface (no registry serves it): the injector calls
 * probeClass for each class being loaded and uses the bytes returned.
 */
package com.ibm.tivoli.jiti.injector;

public interface IProbeInjectorManager {
    byte[] probeClass(String className, byte[] classBytes, ClassLoader loader);
}
