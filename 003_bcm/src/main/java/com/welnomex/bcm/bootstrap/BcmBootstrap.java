/*
 * Receives class-file images from load-time hooks, passes each one to an anchor object created
 * inside a separate URLClassLoader, and returns either the anchor's result or the original bytes.
 * The static initializer first triggers the define helper's class-path setup, then builds the
 * single instance while the current thread is marked active. Both static entry points return the
 * input untouched for a fixed set of package prefixes and for any thread already listed in
 * activeThreads, so class loads caused by the instrumentation itself pass straight through. The
 * loader's class path comes from the helper when ws.ext.dirs is set and from java.class.path
 * otherwise.
 */
package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Entry point for class-load hooks. Loads com.welnomex.bcm.BcmAnchor through its own loader and
 * forwards each class image to it, falling back to the unchanged image when that fails.
 */
public class BcmBootstrap
{
   public static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor\n\n"
      + "\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights"
      + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract"
      + " with Example Vendor.\n\n @(#)12   1.10   bcm/src/java/com/welnomex/bcm/bootstrap/BcmBootstrap.java, am_bcm, claret 1/14/05 17:29:49@(#)138657,138915,139369"; 

   public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.BcmBootstrap";

   /**
    * Created while the class initializes, which is before the constructor passes the internal
    * loader to ProxyLogger.init.
    */
   private static ITraceLogger TraceLogger =
      ProxyLogger.getTraceLogger(TRACE_COMPONENT);

   private static final byte ENVIRONMENT_WAS = 1;
   private static final byte ENVIRONMENT_WLS = 2;

   private byte environment;
   /**
    * Built with a null parent, so it delegates to the bootstrap loader and not to the application
    * class path.
    */
   private BcmBootstrapClassLoader internalClassLoader;

   /**
    * Created lazily by getBcmBootstrap, first from the static initializer; package-private so
    * helpers in this package can read it.
    */
   static BcmBootstrap theOneAndOnly;
   
   /**
    * Stays null when the loader could not be built or the anchor lookup failed; the
    * instrumentClass methods then return the image they were given.
    */
   private BcmAnchorIntf bcmAnchorObject;
   private Class bcmAnchorClass;

   /**
    * Threads currently inside an instrumentation call; every access synchronizes on the set
    * itself, and a thread found here gets its class images back unchanged instead of recursing
    * into the anchor.
    */
   private static HashSet activeThreads = new HashSet();
   /**
    * Cache filled by the first successful getURLs call; after that, getURLs returns it whatever
    * class path is passed.
    */
   private URL[] classLoaderURLs;
   private String BCMClassPath;
   
   /**
    * The thread is marked active around construction so that classes loaded while the anchor and
    * logger are set up are not fed back into instrumentation.
    */
   static
   {
      // Initialize the define helper, which prepares the BCM class path
      BcmBootstrapDefineHelper.getInstance();
      
      setClassLoadActiveOnThread();
      getBcmBootstrap();
      setClassLoadNotActiveOnThread();
   }

   private BcmBootstrap()
   {
      final String METHOD = "BcmBootstrap()";

      // Whether ws.ext.dirs is set chooses the class-path source: the helper's computed path, or
      // java.class.path.
      String wsExtDirValue = System.getProperty("ws.ext.dirs");
      if (wsExtDirValue != null)
      {        
         this.BCMClassPath = BcmBootstrapDefineHelper.getBCMClassPath();
         // am.ext.dirs is appended after the helper's path; for example, helper path "A:B" and
         // am.ext.dirs "X" give "A:B:X" where the separator is a colon.
         String ExtDirs = System.getProperty("am.ext.dirs");
         if(ExtDirs != null) {
        	 this.BCMClassPath = BCMClassPath + File.pathSeparator + ExtDirs;
         }
         internalClassLoader = createWASClassLoader(this.BCMClassPath);
      }
      else
      {
         environment = ENVIRONMENT_WLS;
         String javaClassPathValue = System.getProperty("java.class.path");
         internalClassLoader = createWASClassLoader(javaClassPathValue.toString());
      }

      // A null loader means the URL list or the loader could not be built, so no anchor is
      // created.
      if (internalClassLoader != null)
      {
         try
         {
        	 // The logger proxy is pointed at the internal loader before the anchor class is
        	 // loaded through that same loader.
        	 ProxyLogger.init(internalClassLoader);
            bcmAnchorClass = internalClassLoader.loadClass("com.welnomex.bcm.BcmAnchor");
            // getBcmAnchor is looked up as a public no-argument method and invoked on a null
            // target, so it must be static; the cast then requires the result to implement the
            // BcmAnchorIntf visible to this class.
            Method createBcmAnchorMethod = bcmAnchorClass.getMethod("getBcmAnchor", null);
            bcmAnchorObject = (BcmAnchorIntf) createBcmAnchorMethod.invoke(null);
         }
         catch (Throwable t)
         {
            System.err.println("Exception " + t.toString() + " caught attempting to create class loader for BcmAnchor");
            t.printStackTrace(System.err);
         }
      }
   }
   
   /**
    * Hook entry for callers that supply the defining loader and a range within the image. A null
    * name returns the image at once, before any thread bookkeeping.
    */
   public static byte[] instrumentClassStatic(ClassLoader classLoader, String className, byte[] classFileImage,
                                               int offset, int length)
   { 
      if (className == null)
      {
         return classFileImage;
      }

      final String METHOD =
         "instrumentClassStatic(ClassLoader classLoader, String className, "
         + "byte[] classFileImage, int offset, int length)";
      
      // Classes under these prefixes are returned as given; instrumentClassFromJVMPI repeats the
      // same list, so both must change together.
      if (className.startsWith("com.welnomex") || 
         className.startsWith("org.apache.bcel") ||
         className.startsWith("com.ibm.toad.cfparse") ||
         className.startsWith("org.objectweb.asm") ||
         className.startsWith("com.ibm.tivoli.cyn.logging")
         )
      {
         return classFileImage;
      }
      
      // Re-entrancy guard: a class load triggered on this thread by the instrumentation below
      // receives its bytes unchanged.
      if (classLoadActiveOnThread())
      {
         return classFileImage;
      }
      
      // The thread is marked before getBcmBootstrap so that, on first use, class loads during
      // construction also pass through.
      setClassLoadActiveOnThread();
      getBcmBootstrap();
      
      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.entry(LogLevel.DEBUG_MIN, BcmBootstrap.class, METHOD, 
                           new Object[]{classLoader, className, classFileImage, 
                                        new Integer(offset), new Integer(length)});
      }

      byte[] newClassFileImage = theOneAndOnly.
         instrumentClass(className, classFileImage, classLoader, offset, length);

      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.exit(LogLevel.DEBUG_MIN, BcmBootstrap.class, METHOD, 
                          newClassFileImage);
      }
      
      // Clearing the mark lets the next class load on this thread be instrumented again.
      setClassLoadNotActiveOnThread();
      
      return newClassFileImage;            
   }
   
   /**
    * Hook entry that passes the whole image with no loader or range. Unlike instrumentClassStatic
    * it has no null check, so className must be non-null or the prefix test throws.
    */
   public static byte[] instrumentClassFromJVMPI(byte[] classFileImage, String className)
   {
      final String METHOD =
         "instrumentClassFromJVMPI(byte[] classFileImage, String className)";
 
      if (className.startsWith("com.welnomex") || 
         className.startsWith("org.apache.bcel") ||
         className.startsWith("com.ibm.toad.cfparse") ||
         className.startsWith("org.objectweb.asm") ||
         className.startsWith("com.ibm.tivoli.cyn.logging")
         )
      {
         return classFileImage;
      }
            
      if (classLoadActiveOnThread())
      {
         return classFileImage;
      }
      
      setClassLoadActiveOnThread();
      getBcmBootstrap();
      
      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.entry(LogLevel.DEBUG_MIN, BcmBootstrap.class, METHOD,
                           classFileImage, className);
      }

      byte[] returnClassFileImage = theOneAndOnly.
         instrumentClass(classFileImage, className);
      
      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.exit(LogLevel.DEBUG_MIN, BcmBootstrap.class, METHOD, returnClassFileImage);
      }
      
      setClassLoadNotActiveOnThread();
      
      return returnClassFileImage;
   }

   /**
    * Delegates to the anchor when one exists. With no anchor, the full input array is returned as
    * is, without trimming to offset and length. On any Throwable the error is logged and the
    * caller still receives usable bytes.
    */
   private byte[] instrumentClass(String className, byte[] classFileImage, ClassLoader classLoader,
                                  int offset, int length)
   {
      final String METHOD =
         "instrumentClass(String className, byte[] classFileImage, ClassLoader classLoader,"
         + " int offset, int length)";

      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, 
                           new Object[]{className, classFileImage, 
                                        classLoader, new Integer(offset), 
                                        new Integer(length)});
      }

      try
      {
         if (bcmAnchorObject != null)
         {
            byte[] replacedClassFileImage = 
               bcmAnchorObject.instrumentClass(className, classFileImage, 
                                               classLoader, offset, length);
            
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
               TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, replacedClassFileImage);
            }
            
            return replacedClassFileImage;
         }
         else
         {
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
               TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, classFileImage);
            }
            
            return classFileImage;
         }
      }
      catch(Throwable t)
      {
         if (TraceLogger.isLogging(LogLevel.ERROR))
         {
            TraceLogger.exception(LogLevel.ERROR, this, METHOD, t);
         }
         
         // When the range covers the whole array, for example offset 0 and length 512 on a
         // 512-byte array, the original array is returned without copying.
         if (offset == 0 && length == classFileImage.length)
         {
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
               TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, classFileImage);
            }
            
            return classFileImage;
         }
         
         // Create a new byte[] and fill it with the relevant range from the
         // original class file image.
         
         byte[] newClassFileImage = new byte[length];
         // For example, offset 16 and length 100 on a 300-byte array produce a 100-byte array
         // holding bytes 16 through 115.
         System.arraycopy(classFileImage, offset, newClassFileImage, 0, length);
         
         if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
         {
            TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, classFileImage);
         }
         
         return newClassFileImage;
      }
   }
   
   /**
    * Whole-image variant with no range: any failure in the anchor is logged and the unchanged
    * input is returned.
    */
   private byte[] instrumentClass(byte[] classFileImage, String className)
   {
      final String METHOD = "instrumentClass(byte[] classFileImage, String className)";

      if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
      {
         TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, classFileImage, className);
      }

      try
      {
         if (bcmAnchorObject != null)
         {
            byte[] replacedClassFileImage = bcmAnchorObject.instrumentClass(classFileImage, className);
            
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
               TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, replacedClassFileImage);
            }
            
            return replacedClassFileImage;
         }
         else
         {
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
               TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, classFileImage);
            }
            
            return classFileImage;
         }
      }
      catch(Throwable t)
      {
         if (TraceLogger.isLogging(LogLevel.ERROR))
         {
            TraceLogger.exception(LogLevel.ERROR, this, METHOD, t);
         }
         
         if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
         {
            TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, classFileImage);
         }
         
         return classFileImage;
      }
   }
   
   /**
    * Used for both class-path sources. The loader gets a null parent, and any exception while
    * constructing it is printed and turns into a null result, which leaves the anchor unset.
    */
   private BcmBootstrapClassLoader createWASClassLoader(String classPath)
   {
      // Create a new class loader that includes all of the jars we will need.
      
      BcmBootstrapClassLoader returnClassLoader = null;
      
      URL[] classLoaderUrls = getURLs(classPath);
      
      try
      {
         returnClassLoader = new BcmBootstrapClassLoader(classLoaderUrls, null);
      }
      catch(Exception e)
      {
         System.err.println("Exception " + e.toString() + 
                            " caught attempting build class loader for BcmAnchor ");
         e.printStackTrace(System.err);
      }
      
      return returnClassLoader;
   }
   
   /**
    * These three helpers all lock activeThreads, so hooks running on different threads can test
    * and update it concurrently.
    */
   private static boolean classLoadActiveOnThread()
   {
      synchronized (activeThreads)
      {
         return activeThreads.contains(Thread.currentThread());
      }
   }
   
   private static void setClassLoadActiveOnThread()
   {
      synchronized (activeThreads)
      {
         activeThreads.add(Thread.currentThread());         
      }
   }
   
   private static void setClassLoadNotActiveOnThread()
   {
      synchronized (activeThreads)
      {
         activeThreads.remove(Thread.currentThread());        
      }
   }
   
   /**
    * Null when the anchor could not be created in the constructor.
    */
   public BcmAnchorIntf getBcmAnchor()
   {
      return bcmAnchorObject;
   }
   
   /**
    * Lazy creation without locking. It is first reached from the static initializer, and the entry
    * points call it again after marking the thread.
    */
   public static BcmBootstrap getBcmBootstrap()
   {
      if (theOneAndOnly == null)
      {
         theOneAndOnly = new BcmBootstrap();
      }
      
      return theOneAndOnly;
   }
   
   /**
    * Splits the path on File.pathSeparator and canonicalizes each entry. A directory contributes
    * its own URL followed by every .jar or .zip directly inside it, in sorted name order. For
    * example, a directory d holding b.jar, a.zip and notes.txt yields d, d/a.zip, d/b.jar. With no
    * cache and a null path, the result is null.
    */
   public URL[] getURLs(String classPath)
   {
      if ((classLoaderURLs == null) && (classPath != null))
      {
         ArrayList setOfClassPathEntries = new ArrayList();

         StringTokenizer tokenizer = 
            new StringTokenizer(classPath, File.pathSeparator);

         while (tokenizer.hasMoreTokens())
         {
            String nextEntry = tokenizer.nextToken();

            File nextFile = new File(nextEntry);

            try
            {
               nextFile = nextFile.getCanonicalFile();
               
               setOfClassPathEntries.add(nextFile.toURL());

               // Only one directory level is scanned; jars inside subdirectories are not added.
               if (nextFile.isDirectory())
               {
                  String[] contentsOfDirectory = nextFile.list();
                  
                  if ((contentsOfDirectory != null) && (contentsOfDirectory.length > 0))
                  {
                     // Sorting gives a fixed, name-based order to the jars within a directory.
                     Arrays.sort(contentsOfDirectory);

                     for (int i = 0; i < contentsOfDirectory.length; i ++)
                     {
                        // The lower-cased name serves only the suffix test; the File itself is
                        // built from the name in its original case.
                        String nextDirectoryEntry = 
                           contentsOfDirectory[i].toLowerCase();
                        
                        if (nextDirectoryEntry.endsWith(".jar") || 
                            nextDirectoryEntry.endsWith(".zip"))
                        {
                           try
                           {
                              File nextJarFile = (new File(nextFile, 
                                                           contentsOfDirectory[i])).
                                 getCanonicalFile();
                              
                              setOfClassPathEntries.add(nextJarFile.toURL());
                           }
                           catch(Exception e)
                           {  
                        	   // A failure on one jar is printed and that jar is skipped, while
                        	   // the rest of the directory is still added.
                        	   System.err.println("Exception " + e.toString() + 
                                       " caught attempting to add file " + 
                                       nextDirectoryEntry + 
                                       " to BCM class path");
                        	   e.printStackTrace(System.err);
                           }
                        }
                     }
                  }
               }
            }
            catch (Exception e)
            {
               System.err.println("Exception " + e.toString() + 
                  " caught attempting build class loader for BcmAnchor");
               e.printStackTrace(System.err);
               // A failure on any top-level entry abandons the whole list and returns null without
               // setting the cache, so a later call will try again.
               return null;
            }
         }
         
         // The collected URLs are copied into an array, which is cached in classLoaderURLs and
         // returned on later calls.
         classLoaderURLs = new URL[setOfClassPathEntries.size()];
         
         for (int i = 0; i < classLoaderURLs.length; i ++)
         {
            classLoaderURLs[i] = (URL)setOfClassPathEntries.get(i);
         }
      }
      
      return classLoaderURLs;
   }
   
   public BcmBootstrapClassLoader getBCMInternalClassLoader()
   {
      return internalClassLoader;
   }

   /**
    * Builds a fresh loader with the same URLs and a null parent, so classes it loads are defined
    * separately from those of the internal loader; internalClassLoader must be non-null.
    */
   public ClassLoader buildBCMClassLoader()
   {
      return new BcmBootstrapClassLoader(internalClassLoader.getURLs(), null);
   }
   
   // Define the native methods for the given class
   public static void defineNativeMethodsForClass(Class c) {
	   // Forwards to a native method that has no Java body, so a native implementation must
	   // already be bound or the call throws UnsatisfiedLinkError.
	   BcmBootstrapDefineHelper.defineNativeMethodsForClassNative(c, c.getName());
   }
   
   /**
    * Its constructor is private, so only BcmBootstrap can create instances.
    */
   public static class BcmBootstrapClassLoader extends URLClassLoader
   {
      private BcmBootstrapClassLoader(URL[] setOfURLs, ClassLoader parent)
      {
         super(setOfURLs, parent);
      }

      // Method to return whether a class has already been loaded or not without
      // actually causing the class to be loaded
      public Class hasClassBeenLoaded(String className)
      {
         // findLoadedClass returns a class only if this loader was recorded as its initiating
         // loader, and null otherwise.
         return findLoadedClass(className);
      }
   }
}
