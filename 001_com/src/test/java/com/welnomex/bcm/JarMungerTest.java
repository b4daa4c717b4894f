/*
 * Builds jars in memory, writes them to a temporary folder, and runs Probifier.main and
 * JarMunger.main as child JVMs from the project root, where etc/testreqinfo.xml is read. Results
 * are checked by searching nested entries for the renamed original method, by reflection on the
 * converted Greeter, and by the callback and DEBUG_MIN trace lines of child runs. One test runs
 * Probifier in-process and reads max stack values from the code attributes. Its static helpers for
 * jars, locations and child runs are also used by the other tests in this package.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import example.Greeter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import probified.Depth;
import probified.Shape;
import probified.Square;

/**
 * J1: Probifier.main and JarMunger.main convert a jar with the project's etc/testreqinfo.xml (read
 * from the working directory), and the converted program runs, each in a JVM of its own.
 */
public class JarMungerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void jarAndNestedJarsAreConvertedAndTheProgramCallsTheCallbacks() throws Exception {
    byte[] greeter = StandaloneBcmTest.classBytes(Greeter.class);
    String cls = "example/Greeter.class";
    // mid.jar holds its own Greeter and inner.jar, which holds another; in.jar adds a top-level
    // Greeter and lib/mid.jar, giving three levels of nesting.
    byte[] mid = jar("lib/inner.jar", jar(cls, greeter), cls, greeter);
    File in = tmp.newFile("in.jar");
    Files.write(in.toPath(), jar(cls, greeter, "lib/mid.jar", mid));
    File out = new File(tmp.getRoot(), "out.jar");
    File none = new File(tmp.getRoot(), "none.jar");
    File probes = new File(tmp.getRoot(), "probes.jar");
    String tools = path(TOOLS) + File.pathSeparator + location(Greeter.class);
    File root = new File(location(Greeter.class)).getParentFile().getParentFile().getParentFile();
    String home = "-Dam.home=" + tmp.getRoot();

    // JarMunger with Probifier as class modifier writes out.jar.
    run(root, tools, home, "-Dam.bcm.classModifier=com.welnomex.bcm.Probifier",
        "com.welnomex.bcm.JarMunger", in.getPath(), out.getPath());
    // Without a class modifier, JarMunger logs CYNB6029W and writes no output jar.
    assertTrue(run(root, tools, home, "com.welnomex.bcm.JarMunger", in.getPath(), none.getPath())[1]
        .contains("CYNB6029W"));
    assertFalse(none.exists());
    // Probifier.main with method entry/exit allowed writes probes.jar.
    run(root, tools, home, "-Dam.allow.methodEntryExit", "com.welnomex.bcm.Probifier",
        in.getPath(), probes.getPath());

    byte[] outMid = entry(Files.readAllBytes(out.toPath()), "lib/mid.jar");
    // ISO-8859-1 maps each byte to one char, so the renamed method's name in the constant pool can
    // be found in the class bytes.
    assertTrue(new String(entry(outMid, cls), "ISO-8859-1").contains("monitored_original$greet"));
    assertTrue(new String(entry(entry(outMid, "lib/inner.jar"), cls), "ISO-8859-1")
        .contains("monitored_original$greet"));
    // A null parent means example.Greeter comes only from out.jar, never from the test class path.
    URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, null);
    Class c = loader.loadClass("example.Greeter");
    assertEquals(Map.class, c.getField("requestData").getType());
    // The generated getRequestData returns the fetched map, here {greeting=Hello}.
    assertEquals("{greeting=Hello}", c.getMethod("getRequestData").invoke(c.newInstance()).toString());
    loader.close();

    // out.jar precedes the tools on the class path, so its converted Greeter is the one that runs.
    String[] result = run(tmp.getRoot(), out + File.pathSeparator + tools, "example.Greeter");
    assertEquals("Hello Bob Bob", result[0].trim());
    assertTrue(result[1], result[1].contains("enter example.Greeter greet Bob Hello\n"
        + "exit example.Greeter greet Bob Hello Hello Bob Bob\n"));
    result = run(tmp.getRoot(), probes + File.pathSeparator + tools, "-Dbcm.trace.level=DEBUG_MIN",
        "example.Greeter");
    assertEquals("Hello Bob Bob", result[0].trim());
    // probes.jar carries both the request wrapper and method probes, so callback lines and
    // DEBUG_MIN trace lines both appear.
    assertTrue(result[1], result[1].contains("enter example.Greeter greet Bob Hello\n")
        && result[1].contains("Method entry: example.Greeter.greet")
        && result[1].contains("Method exit: example.Greeter.main"));
  }

  @Test
  public void methodProbesSkipAbstractAndNativeMethods() throws Exception {
    File in = tmp.newFile("shape.jar");
    Files.write(in.toPath(), jar("probified/Shape.class", StandaloneBcmTest.classBytes(Shape.class),
        "probified/Square.class", StandaloneBcmTest.classBytes(Square.class)));
    File out = new File(tmp.getRoot(), "shape-out.jar");
    String tools = path(TOOLS);
    File root = new File(location(Greeter.class)).getParentFile().getParentFile().getParentFile();

    // Probifier.main instruments with the include list ".".
    run(root, tools, "-Dam.home=" + tmp.getRoot(), "-Dam.allow.methodEntryExit",
        "com.welnomex.bcm.Probifier", in.getPath(), out.getPath());
    String[] result = run(tmp.getRoot(), out + File.pathSeparator + tools,
        "-Dbcm.trace.level=DEBUG_MIN", "probified.Square");
    // stderr is the failure message, so a failure shows the trace.
    assertEquals(result[1], "4 sides", result[0].trim());
    // Both classes must load and run; the entry in Shape and the exit in Square show that methods
    // with code are probed.
    assertTrue(result[1], result[1].contains("Method entry: probified.Shape.describe")
        && result[1].contains("Method exit: probified.Square.sides"));
  }

  @Test
  public void methodProbesKeepTheStackDepthTheCodeNeeds() throws Exception {
    // The property is set only around the constructor and cleared in finally, even if construction
    // throws.
    System.setProperty("am.allow.methodEntryExit", "");
    Probifier probifier;
    try {
      probifier = new Probifier();
    } finally {
      System.clearProperty("am.allow.methodEntryExit");
    }
    // Restricts probing to the probified package; the null map means no request wrapping.
    probifier.setIncludeList("^probified\\.");
    ClassFile cf = probifier.modify(
        new ClassFile(new ByteArrayInputStream(StandaloneBcmTest.classBytes(Depth.class))), null);

    // The max stack that Probifier leaves in the code attributes: 4 for the array in <clinit>,
    // 1 for the probe calls in the empty method.
    Map<String, Integer> maxStacks = new HashMap<String, Integer>();
    MethodInfoList methods = cf.getMethods();
    // Collects each method's max stack by name; a later method with the same name overwrites an
    // earlier one.
    for (int i = 0; i < methods.length(); i++) {
      maxStacks.put(methods.get(i).getName(),
          ((CodeAttrInfo) methods.get(i).getAttrs().get("Code")).getMaxStack());
    }
    assertEquals(Integer.valueOf(4), maxStacks.get("<clinit>"));
    assertEquals(Integer.valueOf(1), maxStacks.get("nothing"));
  }

  /**
   * Arguments alternate entry name and body bytes, so an odd count fails on the missing body.
   */
  static byte[] jar(Object... namesAndBodies) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    JarOutputStream out = new JarOutputStream(bytes);
    for (int i = 0; i < namesAndBodies.length; i += 2) {
      out.putNextEntry(new JarEntry((String) namesAndBodies[i]));
      out.write((byte[]) namesAndBodies[i + 1]);
    }
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Scans entries in order and returns the first match; JarInputStream ends reads at the current
   * entry's end, so copyStream copies just that entry.
   */
  static byte[] entry(byte[] jar, String name) throws Exception {
    JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
    for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
      if (e.getName().equals(name)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JarMunger.copyStream(in, out);
        return out.toByteArray();
      }
    }
    // Fails the test rather than returning null when no entry has the name.
    throw new AssertionError(name + " missing");
  }

  /** The classes whose locations make the class path that Probifier and JarMunger run on. */
  static final Class[] TOOLS = {Probifier.class, ClassFile.class,
      org.objectweb.asm.ClassReader.class, org.objectweb.asm.tree.ClassNode.class,
      org.objectweb.asm.commons.JSRInlinerAdapter.class,
      com.ibm.tivoli.cyn.logging.util.LogUtil.class,
      com.welnomex.bcm.bootstrap.BcmRoot.class,
      org.apache.xerces.impl.xpath.regex.RegularExpression.class};

  static String location(Class c) throws Exception {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  /**
   * Joins locations with the platform separator, without a leading one; a repeated location
   * appears twice.
   */
  static String path(Class... classes) throws Exception {
    StringBuilder path = new StringBuilder();
    for (Class c : classes) {
      path.append(path.length() == 0 ? "" : File.pathSeparator).append(location(c));
    }
    return path.toString();
  }

  /** Runs java in dir and returns its standard output and error. */
  static String[] run(File dir, String classPath, String... args) throws Exception {
    // The child uses the test JVM's own java; args follow the class path, so options must come
    // before the main class.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
    command.addAll(Arrays.asList(args));
    // The output files live outside dir and are deleted after reading; a timeout fails before
    // deletion.
    File out = File.createTempFile("out", ".txt");
    File err = File.createTempFile("err", ".txt");
    Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out)
        .redirectError(err).start();
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("timeout: " + command);
    }
    String[] result = {new String(Files.readAllBytes(out.toPath()), "UTF-8"),
        new String(Files.readAllBytes(err.toPath()), "UTF-8")};
    out.delete();
    err.delete();
    return result;
  }
}
