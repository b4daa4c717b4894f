/*
 * Runs j4demo.Main three times in child JVMs before any test. The first run is plain. The second
 * adds the bootstrap, injector and probe runtime jars to the boot class path, the probe runtime as
 * java agent, and am.home pointing at a generated home. The third uses the same hook without
 * am.home, so ./etc in its working directory is read instead. Tests only read the shared static
 * results: they compare probed stdout with plain stdout and pick the probe runtime's trace lines
 * out of stderr by callback name.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.jiti.injector.IProbeInjectorManager;
import com.ibm.toad.cfparse.ClassFile;
import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.probe.l3trace.BcmRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J4: j4demo.Main run as users run it, with the bootstrap, host and probe stand-in jars on the
 * boot path and the probe injector example as -javaagent, against a plain run of the same program.
 */
public class ClassLoadHookTest {
    /**
     * A class rule lives across all tests, so each run's home, dumps and output files stay
     * readable until the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File home;
    private static String plainOut;
    /**
     * probed and noHome hold {stdout, stderr}; plainOut keeps only the plain run's stdout.
     */
    private static String[] probed;
    private static String[] noHome;

    /**
     * The code-source location of the class as a file path: a class directory or a jar.
     */
    private static String where(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static String[] java(File dir, List<String> args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(args);
        // The output file names are fixed within dir, so each run needs its own directory: the
        // plain run uses the root, the probed run h, the no-home run cwd.
        File out = new File(dir, "out.txt"), err = new File(dir, "err.txt");
        Process p = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(err).start();
        // On timeout the child is only killed, not failed; whatever it wrote so far is still read
        // and checked by the tests.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String[] {read(out), read(err)};
    }

    private static String read(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until end of stream, then decodes the whole as UTF-8.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static File write(File f, String text) throws Exception {
        // Creates missing parent folders such as etc before writing.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** H/etc with bcm.properties (extra lines appended), user.xml and req.xml. */
    private static File home(String name, String properties) throws Exception {
        File h = tmp.newFolder(name);
        // Every home's bcm.properties names user.xml as the user XML, with the caller's lines
        // appended after it.
        write(new File(h, "etc/bcm.properties"), "userbcm.xmlfilename=user.xml\n" + properties);
        // Selects only j4demo.Traced, all its methods, with lock analysis, allocation probes for
        // j4demo.Item and three array types, the j4demo.Marker custom instrumenter, and a class
        // dump under the home's dump folder.
        write(new File(h, "etc/user.xml"), "<UserInstrumentation><systemClasses>"
            + "<selectClass mask=\"j4demo.Traced\" lockAnalysis=\"true\" objectAllocationTimes=\"true\""
            + " customInstrumenter=\"j4demo.Marker\" writeClassFile=\"" + new File(h, "dump") + "\">"
            + "<methods><methodName>*</methodName></methods><objectAllocations>"
            + "<allocateClass>j4demo.Item</allocateClass><allocateClass>int[]</allocateClass>"
            + "<allocateClass>java.lang.String[]</allocateClass><allocateClass>int[][]</allocateClass>"
            + "</objectAllocations></selectClass></systemClasses></UserInstrumentation>");
        // Wraps j4demo.Req.handle(String) with enter and exit callbacks in j4demo.ReqCallbacks;
        // the value named what is loaded from local slot 1, the String argument.
        write(new File(h, "etc/req.xml"), "<RequestInfoMap><requestInfo className=\"j4demo.Req\" methodName=\"handle\""
            + " methodSignature=\"(Ljava/lang/String;)Ljava/lang/String;\" callBackClassName=\"j4demo.ReqCallbacks\""
            + " callbackCondition=\"MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL\" callBackMethodNameForEntry=\"enter\""
            + " callBackMethodSignatureForEntry=\"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V\""
            + " callBackMethodNameForExit=\"exit\"><fetchStatement paramDisplayName=\"what\">"
            + "<instruction instructionType=\"createLoad\" typeOfLocalVariable=\"OBJECT\" indexOfLocalVariable=\"1\"/>"
            + "</fetchStatement></requestInfo></RequestInfoMap>");
        return h;
    }

    @BeforeClass
    public static void runThreeTimes() throws Exception {
        // The directory or jar of the j4demo test classes, also the whole class path of the plain
        // run.
        String testClasses = where(j4demo.Main.class);
        String cp = where(BcmAnchor.class) + File.pathSeparator + where(LogUtil.class) + File.pathSeparator
            + where(ClassFile.class) + File.pathSeparator + where(org.objectweb.asm.ClassReader.class)
            + File.pathSeparator + where(org.objectweb.asm.tree.ClassNode.class) + File.pathSeparator
            + where(org.objectweb.asm.commons.JSRInlinerAdapter.class) + File.pathSeparator
            + where(org.apache.xerces.impl.xpath.regex.RegularExpression.class) + File.pathSeparator + testClasses;
        // The boot path gets the bootstrap, injector and probe runtime locations; the agent jar is
        // the probe runtime's own location.
        List<String> hook = Arrays.asList("-Xbootclasspath/a:" + where(BcmBootstrap.class) + File.pathSeparator
            + where(IProbeInjectorManager.class) + File.pathSeparator + where(BcmRuntime.class),
            "-javaagent:" + where(BcmRuntime.class), "-cp", cp, "-Dbcm.trace.level=INFO",
            "-Dam.probe.level3TracingEnabled=true", "-Dam.probe.monitorContentionFlag=1");

        plainOut = java(tmp.getRoot(), Arrays.asList("-cp", testClasses, "j4demo.Main"))[0];

        // Adds a system-class dump folder h/sysdump and sets ws51 to req.xml, on which the
        // request-wrapping test depends.
        home = home("h", "write.sys.class.file.to=" + new File(tmp.getRoot(), "h/sysdump") + "\nws51=req.xml\n");
        List<String> args = new ArrayList<String>(hook);
        // Only this run passes "report" to Main; the "report:" lines checked by the j4d and j4e
        // tests come from its stderr.
        args.addAll(Arrays.asList("-Dam.home=" + home, "j4demo.Main", "report"));
        probed = java(home, args);

        // am.home unset, bcm.properties in ./etc naming no request file for the platform
        args = new ArrayList<String>(hook);
        args.add("j4demo.Main");
        // The working directory is the new cwd home, so its etc/bcm.properties is found without
        // am.home, and no ws51 line is appended.
        noHome = java(home("cwd", ""), args);
    }

    /** The lines of the probe run time's trace for one call, as "id class.method ...". */
    private static List<String> probes(String err, String call) {
        List<String> lines = new ArrayList<String>();
        // Matches a literal dot, the quoted callback name, its parenthesised parameters and a
        // space, then captures the rest of that line; for ".userMethodExit(int methodId) 7
        // j4demo.Traced.square" the result is "7 j4demo.Traced.square".
        Matcher m = Pattern.compile("\\.\\Q" + call + "\\E\\([^)]*\\) (.*)").matcher(err);
        while (m.find()) {
            lines.add(m.group(1).trim());
        }
        return lines;
    }

    @Test
    public void programBehavesAsBeforeAndNotSelectedClassIsNotProbed() {
        // The plain output sets the expected counts: 1200 locked passes with no overlaps.
        assertTrue(plainOut, plainOut.contains("count 1200 overlaps 0 locked 1200"));
        // Probed stdout must equal the plain stdout exactly; probed stderr is the failure message.
        assertEquals(probed[1], plainOut, probed[0]);
        assertTrue(probed[1].contains("userMethodEnter"));
        // Neither j4demo.Plain nor any method of Main may appear in the trace, since the user XML
        // selects only j4demo.Traced.
        assertTrue(probed[1], !probed[1].contains("j4demo.Plain") && !probed[1].contains("j4demo.Main."));
    }

    @Test
    public void j4aMethodEntryExitAndExceptionProbes() {
        List<String> enters = probes(probed[1], "userMethodEnter");
        List<String> exits = probes(probed[1], "userMethodExit");
        for (String method : new String[] {"<init>", "square", "compareTo", "sum", "allocate", "increment"}) {
            String line = null;
            // Keeps the last entry line that ends in the method name, then requires the same "id
            // class.method" text among the exit lines, so entry and exit must report the same id.
            for (String enter : enters) {
                line = enter.endsWith("j4demo.Traced." + method) ? enter : line;
            }
            assertTrue(method + " " + enters, line != null && exits.contains(line));
        }
        List<String> thrown = probes(probed[1], "userMethodExceptionExit");
        // Exactly one exception exit, from Traced.fail; its text before " java.lang" must equal
        // one of the entry lines.
        assertEquals(1, thrown.size());
        assertTrue(thrown.get(0), thrown.get(0).endsWith("j4demo.Traced.fail java.lang.IllegalStateException: boom"));
        assertTrue(enters.contains(thrown.get(0).substring(0, thrown.get(0).indexOf(" java.lang"))));
    }

    @Test
    public void j4bHeapProbesForEnabledClassesOnly() {
        // Joins the six heap probe lists in this order; the object-array and multidimensional
        // lists must come out empty.
        String all = probes(probed[1], "heapAllocationStart") + " " + probes(probed[1], "heapAllocationEnd") + " "
            + probes(probed[1], "heapAllocationConstructorComplete") + " "
            + probes(probed[1], "newPrimitiveArrayAllocationComplete") + " "
            + probes(probed[1], "newObjectArrayAllocationComplete") + " "
            + probes(probed[1], "multidimensionalArrayAllocationComplete");
        assertEquals("[j4demo.Item by j4demo.Traced.allocate:39, int[] by j4demo.Traced.allocate:40]"
            + " [j4demo.Item by j4demo.Traced.allocate:39]"
            + " [j4demo.Item by j4demo.Traced.allocate:39 j4demo.Item timed=false]"
            + " [int[] by j4demo.Traced.allocate:40 length=3 type=10 timed=true] [] []", all);
    }

    @Test
    public void j4cLockProbesAndSynchronizedMethodStillExcludes() {
        for (String call : new String[] {"recordBeforeMonitorEnter", "recordAfterMonitorEnter",
                                         "recordBeforeMonitorExit", "recordAfterMonitorExit"}) {
            String all = probes(probed[1], call).toString();
            // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts every
            // occurrence exactly; each of the four monitor callbacks must report increment 1200
            // times.
            assertEquals(call, 1200, all.split("j4demo.Traced.increment j4demo.Traced@", -1).length - 1);
            // The synchronized block on a plain Object inside locked must also be reported.
            assertTrue(call + all, all.contains("j4demo.Traced.locked java.lang.Object@"));
        }
        // The lock probes must leave the program's behaviour alone: still 1200 locked and no
        // overlaps.
        assertTrue(probed[0].contains("count 1200 overlaps 0 locked 1200"));
    }

    @Test
    public void j4dRequestClassWrappedByProbifierAndDumped() {
        // The value x fetched from handle's argument appears after the method name in the enter
        // line.
        assertTrue(probed[1], probed[1].contains("report: request enter j4demo.Req.handle x"));
        assertTrue(probed[1].contains("report: request exit j4demo.Req.handle"));
        assertTrue(probed[1].contains("report: request method monitored_original$handle"));
        assertTrue(probed[1].contains("ProbeController.isRequestActive false")); // asked by the callback condition
        // The wrapped request class is dumped under the write.sys.class.file.to folder, in package
        // folders.
        assertTrue(new File(home, "sysdump/j4demo/Req.class").isFile());
    }

    @Test
    public void j4eDumpRegistrationSerialVersionUidAndCustomInstrumenter() throws Exception {
        // Decoding the class file as UTF-8 leaves the ASCII internal name of the probe runtime
        // searchable.
        assertTrue(read(new File(home, "dump/j4demo/Traced.class")).contains("com/welnomex/probe/l3trace/BcmRuntime"));
        assertTrue(probed[1].contains("report: registered j4demo.Traced"));
        // The serialVersionUID computed from the unprobed class on the test path must equal the
        // one the probed run reports as pinned.
        long suid = ObjectStreamClass.lookup(j4demo.Traced.class).getSerialVersionUID();
        assertTrue(probed[1], probed[1].contains("report: suid " + suid + " pinned true"));
        // The custom instrumenter must receive exactly as many bytes as the original class file
        // holds.
        long size = new File(where(j4demo.Main.class), "j4demo/Traced.class").length();
        assertTrue(probed[1].contains("report: custom instrumenter got " + size + " bytes"));
        assertTrue(probed[1].contains("report: asm passed through true"));
    }

    @Test
    public void anchorWithoutHomeOrRequestFileUsesWorkingDirectory() {
        // Without am.home, stdout still matches the plain run and method probes still fire, so the
        // configuration came from the working directory.
        assertEquals(noHome[1], plainOut, noHome[0]);
        assertTrue(noHome[1], noHome[1].contains("userMethodEnter(int methodId) ")
            && probes(noHome[1], "userMethodExit").toString().contains("j4demo.Traced.square"));
    }
}
