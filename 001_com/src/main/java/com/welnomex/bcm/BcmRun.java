/*
 * Loads a named class through a BcmClassLoader and calls its static main method with the remaining
 * arguments. The command-line entry point takes the first argument as the class name, drops it
 * from the argument list, and runs the loader on the calling thread. The loader comes from the
 * caller, or from a modifier class named in a system property, or is a plain BcmClassLoader.
 */
package com.welnomex.bcm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is a driver class for Bcm. It is a java "wrapper" which runs the main
 * method of a program's class loaded through the Bcm class loader.
 * 
 */
public class BcmRun implements Runnable {

  public final static String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n\n"
      + "(C) Copyright Example Vendor 2005 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\n"
      + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n"
      + "@(#)99   1.4   bcm/src/java/com/welnomex/bcm/BcmRun.java, am_bcm, itcam6, 20060328161513 2/9/05 21:09:15\n";
    
  private BcmClassLoader mBcmLoader;
  private String mClassName;
  private String[] mArgs;

  /**
   * Instantiates a BcmRun Object with the class name that is to be instrumented
   * with the Bcm class loader
   */
  public BcmRun(String className, String[] args, BcmClassLoader loader) {

    mClassName = className;
    mArgs = args;
    mBcmLoader = loader;
  }

  public BcmRun(String className, String[] args) {

    mClassName = className;
    mArgs = args;
    
    // get ClassModifier from system properties     
    String classModClassName = System.getProperty("am.bcm.classModifier");
    // The property must name an IClassModifier implementation with a public no-argument
    // constructor. Any failure to load, create or cast it prints the trace and falls back to a
    // loader without a modifier.
    if (classModClassName != null) {
      try {
        Class modClass = Class.forName(classModClassName);
        Object classObj = modClass.newInstance();
        IClassModifier classMod = (IClassModifier) classObj;
        mBcmLoader = new BcmClassLoader(classMod);
      } catch (Exception exc) {
        exc.printStackTrace(System.err);
        mBcmLoader = new BcmClassLoader();
      }
    } else {
      mBcmLoader = new BcmClassLoader();
    }
  }


  public void run() {

    try {
      Class bcmClass = mBcmLoader.loadClass(mClassName);

      // mArgs.getClass() is String[].class, so only a main(String[]) method matches.
      Method mainMethod = bcmClass.getMethod("main", mArgs.getClass());
      
      // The receiver is null because main is static. The array is wrapped in Object[] so it is
      // passed as the single argument rather than spread. Exceptions thrown by main arrive as
      // InvocationTargetException and are printed, not rethrown.
      mainMethod.invoke(null, new Object[] { mArgs });
      
    } catch (ClassNotFoundException classNotFound) {
      classNotFound.printStackTrace(System.err);
    } catch (NoSuchMethodException noMeth) {
      noMeth.printStackTrace(System.err);
    } catch (SecurityException secExc) {
      secExc.printStackTrace(System.err);
    } catch (InvocationTargetException invTarg) {
      invTarg.printStackTrace(System.err);
    } catch (IllegalAccessException illAcc) {
      illAcc.printStackTrace(System.err);
    } 
  }

  /**
   * Returns a new array without the first element, for example {"Foo","a","b"} becomes {"a","b"}.
   * An empty array is returned unchanged.
   */
  public static String[] getShiftedArgs(String[] args) {
    if (args.length > 0) {
      int newLen = args.length - 1; // shift left by 1
      String[] newArgs = new String[newLen];
      for (int i = 0; i < newLen; ++i) {
        newArgs[i] = args[i + 1];
      }
      return newArgs;
    } else {
      return args;
    }
  }

  public static void usage() {
    
    System.out.println("Usage: java com.welnomex.bcm.BcmRun <javaclass> <args>");
    // Exiting here keeps main from reading args[0] on an empty argument list.
    System.exit(1);

  }

  public static void main(String[] args) {

    try {
      
      if (args.length == 0)
        usage();

      String javaClassname = args[0];
      String[] shiftArgs = getShiftedArgs(args);
      
      BcmRun bcmRun = new BcmRun(javaClassname, shiftArgs);
      // This calls run() directly, so the target program runs on this thread.
      bcmRun.run();     

    } catch (Exception exc) {
      exc.printStackTrace(System.err);
    }
  }
}
