/*
 * Runs sample.Greeter in child JVMs three ways: directly, through BcmRun with no modifier, and
 * through BcmRun with Probifier as class modifier and method entry/exit allowed for classes
 * matching ^sample\.. Stdout must be the same in all three runs. The probed run's stderr, filtered
 * down to its entry and exit trace lines, must list the calls in order. BcmRun with no arguments
 * must print usage and exit with status 1.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J2: BcmRun runs a program's main in a separate JVM, as a user starts it.
 */
public class BcmRunTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs java with the toolkit's class path; returns exit status, stdout, stderr. */
  private String[] java(String... args) throws Exception {
    // Builds the class path from the code source of each named class, in this order, each location
    // followed by a separator; a location shared by two classes appears twice.
    StringBuilder cp = new StringBuilder();
    for (String name : new String[] { "com.welnomex.bcm.BcmRun", "com.welnomex.bcm.bootstrap.BcmRoot",
        "com.ibm.tivoli.cyn.logging.util.LogUtil", "com.ibm.toad.cfparse.ClassFile",
        "org.objectweb.asm.ClassReader", "org.objectweb.asm.tree.ClassNode",
        "org.objectweb.asm.commons.JSRInlinerAdapter", "org.apache.xerces.impl.xpath.regex.RegularExpression",
        "sample.Greeter" }) {
      cp.append(new File(Class.forName(name).getProtectionDomain().getCodeSource().getLocation().toURI()))
          .append(File.pathSeparator);
    }
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), "-Dam.home=" + tmp.getRoot()));
    command.addAll(Arrays.asList(args));
    File out = tmp.newFile(), err = tmp.newFile();
    // The working directory is the temporary root, which is also am.home; output goes to files, so
    // the child never waits on an undrained pipe.
    Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectOutput(out).redirectError(err).start();
    // A child still running after 60 seconds is killed, and the test fails with the command in the
    // message.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("timed out: " + command);
    }
    // Index 0 is the exit status as text, 1 is stdout, 2 is stderr.
    return new String[] { String.valueOf(process.exitValue()), read(out), read(err) };
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void runsProgramUnchangedAndWithMethodEntryExitTrace() throws Exception {
    String plain = java("sample.Greeter", "World", "2")[1];
    assertEquals("Hello World!Hello World!\ncaught boom\n", plain.replace("\r", ""));
    assertEquals(plain, java("com.welnomex.bcm.BcmRun", "sample.Greeter", "World", "2")[1]);

    String[] probed = java("-Dam.bcm.classModifier=com.welnomex.bcm.Probifier", "-Dam.allow.methodEntryExit",
        "-Dam.bcm.includeList=^sample\\.", "-Dbcm.trace.level=DEBUG_MIN",
        "com.welnomex.bcm.BcmRun", "sample.Greeter", "World", "2");
    // The probed run's stderr is the failure message, so a mismatch shows the trace.
    assertEquals(probed[2], plain, probed[1]);
    StringBuilder trace = new StringBuilder();
    for (String line : probed[2].split("\r?\n")) {
      // "Method e" matches both "Method entry" and "Method exit"; skipping 7 characters, the
      // length of "Method ", keeps "entry: ..." or "exit: ...".
      int at = line.indexOf("Method e");
      if (at >= 0) {
        trace.append(line.substring(at + 7)).append('\n');
      }
    }
    // Greeter gets a new <clinit>, Punctuation keeps its own: both load their method ids.
    assertEquals("entry: sample.Greeter.main\n" + "entry: sample.Greeter.<init>\n" + "exit: sample.Greeter.<init>\n"
        + "entry: sample.Greeter.greet\n" + "entry: sample.Punctuation.mark\n" + "exit: sample.Punctuation.mark\n"
        + "entry: sample.Punctuation.mark\n" + "exit: sample.Punctuation.mark\n" + "exit: sample.Greeter.greet\n"
        + "entry: sample.Greeter.fail\n" + "exit: sample.Greeter.fail\n" + "exit: sample.Greeter.main\n",
        trace.toString());
  }

  @Test
  public void noArgumentsGivesUsageAndStatus1() throws Exception {
    String[] result = java("com.welnomex.bcm.BcmRun");
    assertEquals("1", result[0]);
    assertTrue(result[1], result[1].startsWith("Usage: java com.welnomex.bcm.BcmRun <javaclass> <args>"));
  }
}
