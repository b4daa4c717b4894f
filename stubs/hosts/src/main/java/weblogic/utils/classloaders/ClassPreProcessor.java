/*
 * Stand-in for the application server's class pre-processor interface (no registry serves it).
 */
package weblogic.utils.classloaders;

import java.util.Hashtable;

public interface ClassPreProcessor {
    void initialize(Hashtable params);

    byte[] preProcess(String className, byte[] classBytes);
}
