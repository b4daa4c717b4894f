/*
 * Stand-in for the application server's class-loader plug-in interface (no registry serves it).
 */
package com.ibm.websphere.classloader;

public interface ClassLoaderPlugin {
    byte[] preDefineApplicationClass(String className, byte[] classBytes);

    byte[] preDefineRuntimeClass(String className, byte[] classBytes);
}
