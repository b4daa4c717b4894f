/*
 * Builds a new jar holding an instrumented copy of the ClassLoader class from a Java runtime jar.
 * main parses command-line options and works out the input jar path, trying rt.jar first and then
 * core.jar, along with the output name. It then streams the input jar entry by entry. For the
 * entry matching the ClassLoader class file, getDefineClassMethod finds defineClass in it and
 * defineClassPreProcessing in the replacement class file, and the replacement's instructions are
 * spliced ahead of the original body before the class is written. copy stages entry bytes in
 * temporary files, both here and in createInputStreamFor.
 */
package com.welnomex.bcm.staticinstrumentation;

import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.MethodInfoList;
import com.ibm.toad.cfparse.attributes.AttrInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.instruction.StringInstructionFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Instruments the ClassLoader class found in a Java runtime jar by inserting
 * the body of a replacement defineClass method at the start of the original
 * defineClass method, and writes the result to a new jar file.
 */
public class ClassLoaderInstrumentationUtility {

    public static final String COPYRIGHT = "Licensed Materials - Property of Acme Works\n\n\n(C) Copyright Acme Works 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n@(#)30   1.3   bcm/src/java/com/welnomex/bcm/staticinstrumentation/ClassLoaderInstrumentationUtility.java, am_bcm, itcam6 2/9/05 17:07:32\n";
  /**
   * Set only by the static initializer; main reads it to decide whether to try the registry lookup
   * when -JavaRoot is absent.
   */
  private static boolean LoadedNativeLibrary = false;
  /**
   * The original defineClass returns Class, while the replacement defineClassPreProcessing returns
   * void. Both take the same five parameters.
   */
  private final static String DEFINE_CLASS_METHOD_SIGNATURE = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
  private final static String DEFINE_CLASS_METHOD_NAME = "defineClass";
  private final static String REPLACE_DEFINE_CLASS_METHOD_SIGNATURE = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)V";
  private final static String REPLACE_DEFINE_CLASS_METHOD_NAME = "defineClassPreProcessing";
  /**
   * When true, -Replace is not required and no entry is instrumented, so the output jar holds only
   * the manifest; being protected, it can be changed only from this package or a subclass.
   */
  protected static boolean dontReplace = false;

  // On x86 the native library is loaded; the flag enables the registry
  // fallback for a missing -JavaRoot.
      static {
          // Any failure, including a missing library or a null os.arch, is swallowed and leaves
          // LoadedNativeLibrary false.
          try {
              if (System.getProperty("os.arch").equals("x86")) {
                  System.loadLibrary("am");
                  LoadedNativeLibrary = true;
              }
          } catch (Throwable t) {
          }
      }
  
  /**
   * Nothing is thrown to the caller: an option error prints its message and returns before any
   * file is created, and later I/O errors are printed with a stack trace.
   */
  public static void main(String args[])
  {
    String JavaRootDir = null;
    String rtjarfile = null;
    String ClassLoaderClassName = null;
    String OutFileName = null;
    String ReplaceClassLoaderClassFile = null;

    String JavaClassLoaderClassFileName = "java/lang/ClassLoader.class";

    boolean OutFileVersion = false;

    try
    {
      // Loop through the parameters and see if any match the expected
      // keywords.  If they do, note them so that if a keyword is repeated
      // at any point, we can throw an exception.
      for (int i = 0; i < args.length; i++)
      {
        // Each value-taking option consumes the next argument with i++, whatever it looks like;
        // e.g. args {"-OutFile"} fails with the missing-name message, while {"-OutFile",
        // "-Replace"} sets OutFileName to "-Replace".
        if (args[i].equals("-JavaRoot"))
        {
          if (JavaRootDir != null)
          {
            throw new Exception("-JavaRoot option is set twice");
          }

          if (i == args.length - 1)
          {
            throw new Exception("-JavaRoot directory name is missing");
          }

          i++;
          JavaRootDir = args[i];
        }
        else if (args[i].equals("-JarFile"))
        {
          if (rtjarfile != null)
          {
            throw new Exception("-JarFile option is set twice");
          }

          if (i == args.length - 1)
          {
            throw new Exception("-JarFile directory name is missing");
          }

          i++;
          rtjarfile = args[i];
        }
        else if (args[i].equals("-ClassLoader"))
        {
          if (ClassLoaderClassName != null)
          {
            throw new Exception("-ClassLoader option is set twice");
          }

          if (i == args.length - 1)
          {
            throw new Exception("-ClassLoader directory name is missing");
          }

          i++;
          ClassLoaderClassName = args[i];
        }
        else if (args[i].equals("-OutFile"))
        {
          if (OutFileName != null)
          {
            throw new Exception("-OutFile option is set twice");
          }

          if (i == args.length - 1)
          {
            throw new Exception("-OutFile directory name is missing");
          }

          i++;
          OutFileName = args[i];
        }
        else if (args[i].equals("-OutFileVersion"))
        {
          // A flag with no value, so i is not advanced here.
          if (OutFileVersion)
          {
            throw new Exception("-OutFileVersion option is set twice");
          }

          OutFileVersion = true;
        }
        else if (args[i].equals("-Replace"))
        {
          if (ReplaceClassLoaderClassFile != null)
          {
            throw new Exception("-Replace option is set twice");
          }

          if (i == args.length - 1)
          {
            throw new Exception("-Replace directory name is missing");
          }

          i++;
          ReplaceClassLoaderClassFile = args[i];
        }
        else
        {
          // Any other token, including a stray value, ends parsing with an error.
          throw new Exception("Unrecognized option: " + args[i]);
        }
      }

      // If the JavaRoot argument is missing and the native library was
      // loaded, look in the registry for it.
      if (JavaRootDir == null && LoadedNativeLibrary)
      {
        JavaRootDir = getWASDirectoryFromRegistry();

        if (JavaRootDir != null)
        {
          if (JavaRootDir.charAt(JavaRootDir.length() - 1) != File.separatorChar)
            JavaRootDir = JavaRootDir + File.separatorChar;
          // A registry root R becomes "R/java/jre/lib/" on a system whose separator is '/'.
          JavaRootDir = JavaRootDir + "java" + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar;
        }
      }

      // Only -JavaRoot and -OutFile are required in every case; the jar file and ClassLoader names
      // get defaults further down.
      if (JavaRootDir == null)
        throw new Exception("Required parameter missing:  -JavaRoot");
      if (OutFileName == null)
        throw new Exception("Required parameter missing:  -OutFile");
      if (OutFileVersion)
      {
        // On HP-UX only the second space-separated token of
        // java.vm.version is used as the version.
        String JavaVersion = null;
        JavaVersion = System.getProperty("java.vm.version");

        String OsName = System.getProperty("os.name", "");
        if (OsName.equals("HP-UX"))
        {
          // Example: a version "a b c" yields "b"; with fewer than two spaces the full string is
          // kept.
          int firstSpace = JavaVersion.indexOf(" ");
          if (firstSpace != -1)
          {
            int secondSpace = JavaVersion.indexOf(" ", firstSpace + 1);
            if (secondSpace != -1)
            {
              JavaVersion = JavaVersion.substring(firstSpace + 1,
                  secondSpace);
            }
          }
        }

        StringBuffer OutFileNameBuffer = new StringBuffer(OutFileName);
        // Inserts ".<version>" before the last '.', e.g. "out.jar" with version "V" becomes
        // "out..jar" and then "out.V.jar"; a name with no '.' is left unchanged.
        for (int i = OutFileNameBuffer.length() - 1; i >= 0; i--)
        {
          if (OutFileNameBuffer.charAt(i) == '.')
          {
            OutFileNameBuffer.insert(i, '.');
            OutFileNameBuffer.insert(i + 1, JavaVersion);
            break;
          }
        }
        OutFileName = OutFileNameBuffer.toString();

        // Any ';' or ':' in the resulting name, including ones that came from the version, becomes
        // '_'.
        OutFileName = OutFileName.replace(';', '_');
        OutFileName = OutFileName.replace(':', '_');
      }
      // -Replace is required only while dontReplace is false.
      if (!dontReplace)
      {
        if (ReplaceClassLoaderClassFile == null)
        {
          throw new Exception("Required parameter missing:  -Replace");
        }
      }
      
      // Defaults are "rt.jar" and "java/lang/ClassLoader", the latter in the slash form that is
      // matched against entry names.
      if (rtjarfile == null)
        rtjarfile = "rt.jar";
      if (ClassLoaderClassName == null) {
          ClassLoaderClassName = "java/lang/ClassLoader";
    }
    }
    catch (Exception ex)
    {
      // Option errors print only the exception text, e.g. "java.lang.Exception: -Replace option is
      // set twice".
      System.out.println(ex.toString());
      return;
    }

    // A trailing '"' is stripped, then a separator is appended if missing; e.g. root R gives input
    // R/rt.jar when the separator is '/'.
    if (JavaRootDir.charAt(JavaRootDir.length() - 1) == '"')
    {
      JavaRootDir = JavaRootDir.substring(0, JavaRootDir.length() - 1);
    }

    StringBuffer sbJavaRoot = new StringBuffer(JavaRootDir);
    if (sbJavaRoot.charAt(sbJavaRoot.length() - 1) != File.separatorChar)
    {
      sbJavaRoot.append(File.separator);
    }

    String InputFileName = sbJavaRoot.toString() + rtjarfile;
    // core.jar is the fallback input, opened only if the primary jar file is not found.
    String InputFileName2 = sbJavaRoot.toString() + "core.jar";

    try
    {
      // The output file is created before either input jar is opened.
      FileOutputStream NewFile = new FileOutputStream(OutFileName);

      FileInputStream InFile;
      try
      {
        InFile = new FileInputStream(InputFileName);
      }
      catch (FileNotFoundException ex)
      {
        InFile = new FileInputStream(InputFileName2);
      }

      String OriginalClassFileName = null;

      Manifest TheManifest = new Manifest();

      // The jar stream writes the empty manifest as its first entry.
      JarOutputStream OutStream = new JarOutputStream(NewFile, TheManifest);
      try
      {
        JarInputStream InStream = new JarInputStream(InFile);

        JarEntry nextJarEntry;

        String ClassLoaderClassFileName = ClassLoaderClassName + ".class";

        // Entries other than the ClassLoader class file are read past and not written, so the
        // output holds at most that one class besides the manifest.
        while ((nextJarEntry = InStream.getNextJarEntry()) != null)
        {
          String EntryName = nextJarEntry.getName();
          // The match is exact on the slash-form entry name, "java/lang/ClassLoader.class" by
          // default.
          if (EntryName.equals(ClassLoaderClassFileName) && (!dontReplace))
          {
            String OriginalClassName = getClassNameFromFileName(EntryName);
            ZipEntry OutputEntry = new ZipEntry(ClassLoaderClassFileName);

            OutStream.putNextEntry(OutputEntry);
            FileInputStream TempInStream = null;
            File TempFile = null;
            // copy stops at the end of the current jar entry, because JarInputStream.read returns
            // -1 there, so the temporary file holds exactly this class file for parsing.
            TempFile = File.createTempFile("KWE", null);
            FileOutputStream TempOutStream = new FileOutputStream(TempFile);
            copy(InStream, TempOutStream);
            TempOutStream.close();

            TempInStream = new FileInputStream(TempFile);
            ClassFile originalClassFile = new ClassFile(TempInStream);
            TempInStream.close();
            OriginalClassName = originalClassFile.getName();

            MethodInfoList OriginalMethods = originalClassFile.getMethods();
            // The replacement class file is loaded as a resource of this class
            InputStream inStream = ClassLoaderInstrumentationUtility.class.getResourceAsStream(ReplaceClassLoaderClassFile);
            String ReplaceClassName = getClassNameFromFileName(ReplaceClassLoaderClassFile);
            ClassFile newClassFile = new ClassFile(inStream);
            ReplaceClassName = newClassFile.getName();

            // The method must have the given name and descriptor. Otherwise null is returned.
            MethodInfo originalMethod = getDefineClassMethod(originalClassFile, DEFINE_CLASS_METHOD_NAME, DEFINE_CLASS_METHOD_SIGNATURE);

            AttrInfoList originalAttrs = originalMethod.getAttrs();
            if (originalAttrs == null)
            {
                continue; 
            }
            // The Code attribute carries the bytecode, max stack and max locals that are edited
            // below.
            CodeAttrInfo originalCodeAttr = (CodeAttrInfo) originalAttrs.get("Code");

            MutableCodeSegment originalSegment = new MutableCodeSegment(originalClassFile.getCP(), originalCodeAttr, true);
            // The string instruction factory lets create build instructions from the text form
            // used in the loop below.
            originalSegment.setInstructionFactory(new StringInstructionFactory());

            Vector originalInstructions = originalSegment.getInstructions();

            // The replacement class must define defineClassPreProcessing with the void descriptor,
            // as ClassLoaderMods does.
            MethodInfo newMethod = getDefineClassMethod(newClassFile, REPLACE_DEFINE_CLASS_METHOD_NAME, REPLACE_DEFINE_CLASS_METHOD_SIGNATURE);

            AttrInfoList newAttrs = newMethod.getAttrs();
            CodeAttrInfo newCodeAttr = (CodeAttrInfo) newAttrs.get("Code");

            MutableCodeSegment newSegment = new MutableCodeSegment(newClassFile.getCP(), newCodeAttr, true);
            Vector newInstructions = newSegment.getInstructions();

            // A return in the replacement body becomes a jump to the first original instruction
            // (after any line_number, which carries no tag); that instruction keeps its own tag or
            // gets one.
            int first = 0;
            while (((BaseInstruction) originalInstructions.get(first)).getOpCode() == 254)
                first++;
            BaseInstruction originalStart = (BaseInstruction) originalInstructions.get(first);
            if (originalStart.getTag() == null)
            {
                originalStart.setTag("OriginalDefineClass");
            }

            // Each replacement instruction is recreated in the original segment from its text form
            // and tag and placed at the same index, so the replacement code runs, in order, ahead
            // of the original body.
            for (int index = 0; index < newInstructions.size(); index ++)
            {
                BaseInstruction instr = (BaseInstruction) newInstructions.get(index);
                // Tagged instructions keep their label as a "tag: " prefix so branches inside the
                // replacement code still find their targets, e.g. tag L1 and text t give "L1: t".
                String tag = (instr.getTag() == null) ? "" : instr.getTag() + ": ";

                // 0xb1 is the void return opcode. Skipping the last one lets execution fall through
                // into the original defineClass code; any other, or a last one that a branch
                // targets, jumps there.
                if (instr.getOpCode() != 0xb1) //check for return
                {
                    // Each kept instruction is inserted at its own index, so the indices stay in
                    // step: replacement [x, y, return] yields x, y, then the original body, with
                    // the final untagged return dropped so y falls into the original start.
                    originalInstructions.insertElementAt(originalSegment.create(tag + instr.toString()),index);
                }
                else if (index < newInstructions.size() - 1 || instr.getTag() != null)
                {
                    originalInstructions.insertElementAt(originalSegment.create(tag + "goto " + originalStart.getTag()),index);
                }
            }

            // The merged method needs room for whichever body needs more, so the larger value of
            // each pair is kept, e.g. max stacks of 3 and 5 give 5.
            int newInstrMaxStack = newCodeAttr.getMaxStack();
            int oldInstrMaxStack = originalCodeAttr.getMaxStack();
            if (newInstrMaxStack > oldInstrMaxStack)
            {
                originalCodeAttr.setMaxStack(newInstrMaxStack);
            }

            // With ClassLoaderMods as the replacement, both are instance methods with the same
            // parameters, so slots 1 to 5 hold name, b, off, len and pd in each; the replacement's
            // stores to b, off and len are then what the original body reads.
            int newInstrMaxLocals = newCodeAttr.getMaxLocals();
            int oldInstrMaxLocals = originalCodeAttr.getMaxLocals();
            if (newInstrMaxLocals > oldInstrMaxLocals)
            {
                originalCodeAttr.setMaxLocals(newInstrMaxLocals);
            }

            // Writes the edited instruction list back into the original Code attribute before the
            // class is serialized.
            originalSegment.updateCodeAttrInfo(originalCodeAttr);

            // The class bytes go into the entry opened above; this wrapper is not closed, since
            // closing a DataOutputStream closes the jar stream beneath it.
            DataOutputStream dos = new DataOutputStream(OutStream);

            originalClassFile.write(dos);

            // The temporary copy is removed once the class has been written.
            TempFile.delete();
          }
        }

        // Closing finishes the output jar, also when the ClassLoader entry was not found.
        OutStream.close();

      }
      catch (ZipException ex)
      {
        System.out.println(new StringBuffer()
        .append("Unable to instrument jar file ")
        .append(InFile.toString())
        .append(" because of ZipException ")
        .append(ex.toString()).toString());
      }
      finally
      {
        // The input stream is closed whether or not instrumentation succeeded.
        InFile.close();
      }
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
      ex.printStackTrace();
    }
  }

  /**
   * Returns the first method whose name and descriptor both match exactly, so defineClass
   * overloads with other parameter lists are passed over; returns null if none matches.
   */
  private static MethodInfo getDefineClassMethod(ClassFile cf, String methodName, String methodSignature)
  {
    MethodInfo returnMethodInfo = null;
    MethodInfoList OriginalMethods = cf.getMethods();

    for (int i = 0; i < OriginalMethods.length(); i++)
    {
      MethodInfo OriginalMethod = OriginalMethods.get(i);
      if (OriginalMethod.getName().equals(methodName) && OriginalMethod.getDesc().equals(methodSignature))
      {
          returnMethodInfo = OriginalMethod;
          break; 
      }
    }
    
    return returnMethodInfo;
}

  private static String getWASDirectoryFromRegistry()
  {
    return null;
  }

  /**
   * Opens a new entry named className in outStream, copies inStream into a temporary file, and
   * returns a stream over that file. For a JarInputStream the copy ends at the end of the current
   * entry. Writing the entry data and closing the returned stream are left to the caller.
   */
  public static FileInputStream createInputStreamFor(String className, InputStream inStream, CynJarOutputStream outStream) throws IOException
  {
    ZipEntry OutputEntry = new ZipEntry(className);

    outStream.putNextEntry(OutputEntry);
    File TempFile = File.createTempFile("KWE", null);
    FileOutputStream TempOutStream = new FileOutputStream(TempFile);
    copy(inStream, TempOutStream);
    TempOutStream.close();

    return new FileInputStream(TempFile);


  }

  /**
   * Drops everything from the last '.' onward and turns each '/' or platform separator before it
   * into '.', e.g. "java/lang/ClassLoader.class" gives "java.lang.ClassLoader" and "a.b/c.class"
   * gives "a.b.c"; earlier periods stay, and a name without '.' only has its separators converted.
   */
  public static String getClassNameFromFileName(String fileName)
  {
    StringBuffer FileNameBuffer = new StringBuffer(fileName);
    int LengthOfString = FileNameBuffer.length();
    boolean FoundLastPeriod = false;

    for (int i = LengthOfString - 1; i >= 0; i--)
    {
      if ((FileNameBuffer.charAt(i) == '.') && (!FoundLastPeriod))
      {
        FileNameBuffer.delete(i, LengthOfString);
        FoundLastPeriod = true;
      }
      else
      {
        if ((FileNameBuffer.charAt(i) == File.separatorChar) || (FileNameBuffer.charAt(i) == '/'))
          FileNameBuffer.setCharAt(i, '.');
      }
    }

    return FileNameBuffer.toString();
  }

  /**
   * Copies byte by byte through buffers until read returns -1, then flushes; neither stream is
   * closed, so the caller keeps ownership and a jar stream stays open for its next entry.
   */
  public static void copy(InputStream in, OutputStream out)
      throws IOException
  {
    BufferedInputStream InStream = new BufferedInputStream(in);
    BufferedOutputStream OutStream = new BufferedOutputStream(out);

    int b;

    do
    {
      b = InStream.read();
      if (b != -1)
        OutStream.write(b);
    }
    while (b != -1);

    OutStream.flush();
  }

}
