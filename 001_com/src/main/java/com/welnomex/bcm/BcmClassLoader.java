package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The class loader that BcmRun runs a program through. It reads each application class's bytes
 * from the class path of its parent, passes them through the class modifier when it has one, and
 * defines the result itself (child first). When modifying fails, the original bytes are defined.
 * Classes of the JDK, of the toolkit and of its libraries come from the parent, so the program and
 * the toolkit share them.
 */
public class BcmClassLoader extends ClassLoader {

  /**
   * Names with these prefixes are loaded by the parent.
   */
  private static final String[] PARENT_FIRST_PREFIXES = { "java.", "javax.", "jdk.", "sun.", "com.sun.",
      "org.w3c.", "org.xml.", "org.omg.", "org.ietf.", "com.welnomex.", "com.ibm.", "org.apache.",
      "org.objectweb.asm." };

  /**
   * Null when classes are defined unchanged.
   */
  private IClassModifier mModifier;

  /**
   * Creates a loader that defines the application classes unchanged.
   */
  public BcmClassLoader() {
    super(BcmClassLoader.class.getClassLoader());
  }

  /**
   * Creates a loader that passes the application classes through the modifier. It initializes
   * BcmSystem and has the request definitions read, which the modifier gets with each class.
   */
  public BcmClassLoader(IClassModifier modifier) {
    this();
    final String METHOD = "BcmClassLoader(IClassModifier modifier)";
    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, modifier);
    }

    mModifier = modifier;
    BcmSystem.initialize(null);
    BcmRequestInfoMap.getInstance().getRegisteredClassNames();

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }
  }

  /**
   * Application classes found on the class path are defined here; all others are delegated.
   */
  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class loadedClass = findLoadedClass(name);
    if (loadedClass == null && !isParentFirst(name)) {
      loadedClass = defineApplicationClass(name);
    }
    if (loadedClass == null) {
      return super.loadClass(name, resolve);
    }
    if (resolve) {
      resolveClass(loadedClass);
    }
    return loadedClass;
  }

  private static boolean isParentFirst(String name) {
    for (int i = 0; i < PARENT_FIRST_PREFIXES.length; i++) {
      if (name.startsWith(PARENT_FIRST_PREFIXES[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the class's bytes from the class path, modifies them when there is a modifier, and
   * defines the result, or the original bytes when modifying or defining the result fails.
   * 
   * @return the class, or null when the class path has no such class file
   */
  private Class defineApplicationClass(String name) throws ClassNotFoundException {
    final String METHOD = "defineApplicationClass(String name)";
    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, name);
    }

    byte[] classBytes;
    InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      JarMunger.copyStream(in, bos);
      in.close();
      classBytes = bos.toByteArray();
    } catch (IOException exc) {
      throw new ClassNotFoundException(name, exc);
    }

    Class definedClass = null;
    if (mModifier != null) {
      byte[] modifiedBytes = null;
      IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_BCMCLASSLOADER_MESSAGE", name);
      try {
        ClassFile modifiedClass = mModifier.modify(new ClassFile(new ByteArrayInputStream(classBytes)),
            BcmRequestInfoMap.getInstance());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        modifiedClass.write(new DataOutputStream(bos));
        modifiedBytes = bos.toByteArray();
      } catch (Exception exc) {
        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
          IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, exc);
        }
        IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD, "BCM_MAIN_BCMCLASSLOADER_WARNING", exc.toString());
      }
      if (modifiedBytes != null) {
        try {
          definedClass = defineClass(name, modifiedBytes, 0, modifiedBytes.length);
        } catch (ClassFormatError err) {
          if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
            IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, err);
          }
          // The message's third argument, {2}, is left unfilled: the logger passes at most two.
          IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD, "BCM_MAIN_BCMCLASSLOADER_AFTER_EXC_WARNING",
              err.getClass().getName(), err.getMessage());
        }
      }
    }
    if (definedClass == null) {
      definedClass = defineClass(name, classBytes, 0, classBytes.length);
    }

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, definedClass);
    }
    return definedClass;
  }
}
