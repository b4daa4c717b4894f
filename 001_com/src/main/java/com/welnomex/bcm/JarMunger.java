package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Modifies class files in a jar.
 */
public class JarMunger {

  /**
   * Copyright info.
   */
  public static final String COPYRIGHT =
    "Licensed Materials - Property of Example Corp\n\n"
      + "\n(C) Copyright Example Corp. 2004 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\n"
      + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"
      + "@(#)05   1.5   bcm/src/java/com/welnomex/bcm/JarMunger.java, am_bcm, itcam6 2/9/05 21:09:16\n";

  // File name of the jar to be converted.
  private String mOldJarFileName;

  // File name of the new converted jar file.
  private String mNewJarFileName;

  // Reference to the modifier.
  private IClassModifier mModifier;

  /**
   * Creates a JarMunger with explicit input and output jar names.
   */
  public JarMunger(IClassModifier modifier, String oldJarFile, String newJarFile) {
    mNewJarFileName = newJarFile;
    mOldJarFileName = oldJarFile;
    mModifier = modifier;
  }

  /**
   * Creates a JarMunger
   */
  public JarMunger(IClassModifier modifier, String oldJarFileName) {
    mOldJarFileName = oldJarFileName;
    // The prefix goes on the whole path string. For example, "lib/a.jar" becomes "bcm_lib/a.jar",
    // not "lib/bcm_a.jar".
    mNewJarFileName = "bcm_" + mOldJarFileName;
    mModifier = modifier;
  }

  /**
   * Loops through a jar modifying all class files.
   */
  public void convert() throws IOException {
    String METHOD = "convert()";
    // Setup input jar.
    File inputJarFile = new File(mOldJarFileName);
    JarFile inputJar = new JarFile(inputJarFile);
    JarOutputStream jarOut = null;

    Enumeration entries = inputJar.entries();

    try {
      // Setup output jar. Inside the try, so the input jar is closed when this fails.
      FileOutputStream newJarFile = new FileOutputStream(mNewJarFileName);
      jarOut = new JarOutputStream(newJarFile);
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        // If it's a directory
        if (entry.isDirectory()) {
          // Copying the entry keeps its name and metadata, and a directory has no body to write.
          JarEntry newJarEntry = new JarEntry(entry);
          jarOut.putNextEntry(newJarEntry);
        } else if (entry.getName().endsWith(".class")) {
          IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
            "BCM_MAIN_JARMUNGER_MESSAGE", entry.getName());
          // Convert input stream to ClassFile and modify it.
          InputStream entryInput = inputJar.getInputStream(entry);
          ClassFile javaClazz = new ClassFile(entryInput);
          // No request map is passed, so the modifier must accept a null map.
          ClassFile probeClass = mModifier.modify(javaClazz, null);
          // Convert Class to a byte array
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);
          probeClass.write(dos);
          byte[] classBytes = bos.toByteArray();
          // Add class to output jar.
          JarEntry newJarEntry = new JarEntry(entry.getName());
          // The size is taken from the rewritten bytes because modification can change the class
          // length, so the original entry's size would not match.
          newJarEntry.setSize(classBytes.length);
          jarOut.putNextEntry(newJarEntry);
          ByteArrayInputStream classStream =
            new ByteArrayInputStream(classBytes);
          copyStream(classStream, jarOut);
          jarOut.flush();
        } else if (entry.getName().endsWith(".jar")
          || entry.getName().endsWith(".war")
          || entry.getName().endsWith(".zip")
          || entry.getName().endsWith(".ear")) {
          // Every nested archive gets its own two temporary files. The result is read back only
          // after subJar.convert() returns, and that call closes its output.
          String tmpFileName = File.createTempFile("before", ".jar").getPath();
          String modFileName = File.createTempFile("after", ".jar").getPath();
          FileOutputStream tempFile = null;
          FileInputStream modFile = null;
          try {
            tempFile = new FileOutputStream(tmpFileName);
            InputStream entryInput = inputJar.getInputStream(entry);
            // Create a temporary file.
            copyStream(entryInput, tempFile);
            // The nested archive is converted recursively, so archives at any depth are processed
            // the same way.
            JarMunger subJar =
              new JarMunger(mModifier, tmpFileName, modFileName);
            subJar.convert();
            // Modify and add the jar to the new modified
            // jar.
            JarEntry newJarEntry = new JarEntry(entry.getName());
            // The comment marks an archive entry whose contents were rewritten.
            newJarEntry.setComment("ByteCodeModified");
            jarOut.putNextEntry(newJarEntry);
            modFile = new FileInputStream(modFileName);
            copyStream(modFile, jarOut);
            jarOut.flush();
          } finally {
            if (tempFile != null) {
              tempFile.close();
            }
            if (modFile != null) {
              modFile.close();
            }
            new File(tmpFileName).delete();
            new File(modFileName).delete();
          }
        } else { // Copy any other entry unchanged.
          // This entry keeps the original metadata except the compressed size: the body below is
          // copied byte for byte, but compressed again, and may come out at another size.
          JarEntry newJarEntry = new JarEntry(entry);
          newJarEntry.setCompressedSize(-1);
          jarOut.putNextEntry(newJarEntry);
          InputStream entryInput = inputJar.getInputStream(entry);
          copyStream(entryInput, jarOut);
        }
      }
    } finally {
      if (inputJar != null) {
        inputJar.close();
      }
      if (jarOut != null) {
        jarOut.flush();
        jarOut.close();
      }
    }
  }

  /**
   * Performs a stream copy.
   */
  public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
    final int BLOCK_SIZE = 1024;
    // Declare a buffer to hold input data.
    byte[] buffer = new byte[BLOCK_SIZE];
    int read;
    // Keep reading until the end of file is reached.
    while ((read = inStream.read(buffer, 0, BLOCK_SIZE)) != -1) {
      // Write what was read to the output stream.
      outStream.write(buffer, 0, read);
    }
    // Flush the output buffer.
    outStream.flush();
  }

  /**
   * Main function to take a jar from the command line, and convert it.
   */
  public static void main(IClassModifier modifier, String argv[]) {
    try {
      String jarFile;
      if (argv.length > 0) {
        jarFile = argv[0];
      } else {
        jarFile = "blinky.jar";
      }
      String bcmJarFile;
      if (argv.length > 1) {
        bcmJarFile = argv[1];
      } else {
        // For example, with no second argument "app.jar" is written to "bcm_app.jar".
        bcmJarFile = "bcm_" + jarFile;
      }
      JarMunger bcmJar = new JarMunger(modifier, jarFile, bcmJarFile);
      // Initialize file for testing.
      BcmRequestInfoMap.getInstance().initRequestInformation("." + File.separator + "etc" + File.separator + "testreqinfo.xml");
      bcmJar.convert();
    } catch (Exception exc) {
      exc.printStackTrace(System.err);
    }
  }

  /**
   * Main function to take a jar from the command line, and convert it.
   */
  public static void main(String argv[]) {
    String METHOD = "main( String argv[] )";
    String classModClassName = System.getProperty("am.bcm.classModifier");
    if (classModClassName != null) {
      try {
        // The modifier class needs a public no-arg constructor because newInstance is used. A
        // class that does not implement IClassModifier fails at the cast, and that error is only
        // printed.
        Class modClass = Class.forName(classModClassName);
        Object classObj = modClass.newInstance();
        IClassModifier classMod = (IClassModifier) classObj;
        main(classMod, argv);
      } catch (Exception exc) {
        exc.printStackTrace(System.err);
      }
    } else {
      // When the property is unset, nothing is converted and only a warning is logged.
      if(IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN)) {
        IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN,
        	JarMunger.class,
    		METHOD,
    	    "BCM_MAIN_JARMUNGER_WARNING");
      }
    }
  }
}
