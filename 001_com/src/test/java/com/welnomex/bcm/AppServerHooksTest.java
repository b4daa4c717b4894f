/*
 * Runs each host integration in its own JVM, started from a shared temporary BCM home, and checks
 * the program's standard output against PLAIN or WRAPPED and the trace in standard error. setUp
 * writes the properties, user selection and request XML files, and splits the host application
 * classes into run-time, application and combined folders. It also builds the class path, the boot
 * class path append and a jar holding a renamed loader method for the patch tests. start launches
 * java with am.home set to that home and sends output to files named after the test; end or
 * assertCopy then closes the JVM's input, waits and reads those files.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.toad.cfparse.ClassFile;
import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.classloaderhook.ClassLoaderMods;
import com.welnomex.bcm.staticinstrumentation.ClassLoaderInstrumentationUtility;
import com.welnomex.probe.l3trace.BcmRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * J5-J10, each run in its own JVM as its host runs it: the plug-ins through hostexample.PluginHost,
 * the startup loader with weblogic.Server as main class, the interceptors through
 * hostexample.InterceptorHost, and hostapp.HookLoader patched by ClassLoaderInstrumentationUtility.
 * hostapp.Sel and SelRt are selected by the user XML, hostapp.Req is the request class.
 */
public class AppServerHooksTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The program's output when the request class is not wrapped.
     */
    private static final String PLAIN = "42\n21\nhandled x\n";
    /**
     * The same output with the entry and exit lines of the req.xml callbacks around
     * hostapp.Req.handle.
     */
    private static final String WRAPPED = "42\n21\nenter hostapp.Req.handle x\nexit hostapp.Req.handle\nhandled x\n";
    /**
     * The patched loader's internal (slash) name, used as a jar entry name, as the -ClassLoader
     * argument and in the remapper key.
     */
    private static final String LOADER = "hostapp/HookLoader";
    /**
     * The resource path of the template class whose defineClassPreProcessing code the j10 test
     * expects at the start of the patched defineClass.
     */
    private static final String REPLACE = "/com/welnomex/bcm/classloaderhook/ClassLoaderMods.class";

    private static File home, rt, app, all, inJar;
    private static String cp, boot;

    /**
     * Works only for classes with a code source, that is, classes not loaded by the boot loader.
     */
    private static String where(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Reads the class file under where(c), so c must come from a directory rather than a jar.
     */
    private static byte[] bytes(Class c) throws Exception {
        return Files.readAllBytes(new File(where(c), c.getName().replace('.', '/') + ".class").toPath());
    }

    private static File write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so class files can be searched for names in their
     * constant pool; CRLF is folded so the expected strings match on any platform.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").replace("\r\n", "\n");
    }

    @BeforeClass
    public static void setUp() throws Exception {
        home = tmp.newFolder("h");
        // The same req.xml serves each platform key, and isPortal=true is the setting under which
        // j7 expects WRAPPED.
        write(new File(home, "etc/bcm.properties"), ("userbcm.xmlfilename=user.xml\nisPortal=true\nws51=req.xml\n"
            + "wps=req.xml\nwls81=req.xml\nwbi=req.xml\n").getBytes("UTF-8"));
        // The mask takes hostapp.Sel and hostapp.SelRt with all their methods, as both user and
        // system classes.
        String select = "<selectClass mask=\"hostapp.Sel*\"><methods><methodName>*</methodName></methods></selectClass>";
        write(new File(home, "etc/user.xml"), ("<UserInstrumentation><userClasses>" + select + "</userClasses><systemClasses>"
            + select + "</systemClasses></UserInstrumentation>").getBytes("UTF-8"));
        // The first request loads local 1, handle's String argument, as "what". The second names
        // hostapp.Missing, which has no class file in any folder, so assertCopy can check that no
        // copy is written for it.
        write(new File(home, "etc/req.xml"), ("<RequestInfoMap><requestInfo className=\"hostapp.Req\" methodName=\"handle\""
            + " methodSignature=\"(Ljava/lang/String;)Ljava/lang/String;\" callBackClassName=\"hostapp.Callbacks\""
            + " callBackMethodNameForEntry=\"enter\" callBackMethodNameForExit=\"exit\""
            + " callBackMethodSignatureForEntry=\"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V\">"
            + "<fetchStatement paramDisplayName=\"what\"><instruction instructionType=\"createLoad\""
            + " typeOfLocalVariable=\"OBJECT\" indexOfLocalVariable=\"1\"/></fetchStatement></requestInfo>"
            + "<requestInfo className=\"hostapp.Missing\" methodName=\"handle\" methodSignature=\"()V\"/></RequestInfoMap>")
            .getBytes("UTF-8"));
        // the host examples' run-time and application folders, and one folder with all for J10
        rt = tmp.newFolder("rt");
        app = tmp.newFolder("app");
        all = tmp.newFolder("all");
        // SelRt goes only to the run-time folder and the other classes to the application folder;
        // "all" gets all five for J10, where one loader loads everything.
        String testClasses = where(hostapp.Main.class);
        for (String name : new String[] {"Main", "Sel", "SelRt", "Req", "Callbacks"}) {
            byte[] b = Files.readAllBytes(new File(testClasses, "hostapp/" + name + ".class").toPath());
            write(new File(name.equals("SelRt") ? rt : app, "hostapp/" + name + ".class"), b);
            write(new File(all, "hostapp/" + name + ".class"), b);
        }
        cp = where(BcmAnchor.class) + File.pathSeparator + where(LogUtil.class) + File.pathSeparator
            + where(ClassFile.class) + File.pathSeparator + where(ClassReader.class) + File.pathSeparator
            + where(ClassNode.class) + File.pathSeparator + where(ClassRemapper.class) + File.pathSeparator
            + where(org.apache.xerces.impl.xpath.regex.RegularExpression.class) + File.pathSeparator
            + where(weblogic.Server.class) + File.pathSeparator + where(BcmBootstrap.class) + File.pathSeparator
            + testClasses;
        // Appended to the boot class path so these classes are visible from the boot loader and
        // therefore from every class loader in the JVM.
        boot = "-Xbootclasspath/a:" + where(BcmBootstrap.class) + File.pathSeparator + where(weblogic.Server.class)
            + File.pathSeparator + where(BcmRuntime.class);
        // J10's input: HookLoader with defineClazz renamed defineClass, and an entry the utility drops
        ClassWriter w = new ClassWriter(0);
        // The remapper key is owner.name plus descriptor, so only defineClazz with exactly that
        // descriptor becomes defineClass; ClassWriter(0) computes nothing because only a name
        // changes.
        new ClassReader(bytes(hostapp.HookLoader.class)).accept(new ClassRemapper(w, new SimpleRemapper(LOADER
            + ".defineClazz(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;", "defineClass")), 0);
        // in.jar holds Main and the renamed loader; the j10 test checks that Main is absent from
        // the output jar.
        inJar = new File(tmp.getRoot(), "in.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(inJar));
        jar.putNextEntry(new ZipEntry("hostapp/Main.class"));
        jar.write(bytes(hostapp.Main.class));
        jar.putNextEntry(new ZipEntry(LOADER + ".class"));
        jar.write(w.toByteArray());
        jar.close();
    }

    private static Process start(String name, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The INFO trace level and level-3 tracing put the message ids and userMethodEnter lines
        // that the tests parse into standard error.
        command.addAll(Arrays.asList("-Dam.home=" + home, "-Dbcm.trace.level=INFO", "-Dam.probe.level3TracingEnabled=true"));
        command.addAll(Arrays.asList(args));
        // Output files are named after the test, so each test needs its own name.
        return new ProcessBuilder(command).directory(home).redirectOutput(new File(tmp.getRoot(), name + ".out"))
            .redirectError(new File(tmp.getRoot(), name + ".err")).start();
    }

    /** Closes the JVM's standard input, waits for its end; its standard output and error. */
    private static String[] end(String name, Process p) throws Exception {
        p.getOutputStream().close();
        // After the timeout the JVM is killed and the files are still read, so a hung JVM shows up
        // as a failed comparison instead of a hung build.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String[] {read(new File(tmp.getRoot(), name + ".out")), read(new File(tmp.getRoot(), name + ".err"))};
    }

    private static String[] run(String name, String... args) throws Exception {
        return end(name, start(name, args));
    }

    /**
     * Waits until the running JVM has printed text, then checks the request-class copy it wrote, and
     * that it wrote none for hostapp.Missing, which no loader finds.
     */
    private static void assertCopy(String name, Process p, String text, File copy) throws Exception {
        File out = new File(tmp.getRoot(), name + ".out");
        // Polls every 100 ms for up to 60 s; the copy is checked while the JVM still runs, and
        // after a timeout the assertion below fails.
        for (long end = System.currentTimeMillis() + 60000; !read(out).contains(text) && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        // The copy must refer to hostapp/Callbacks, that is, it must be instrumented, and no copy
        // for Missing may exist beside it.
        boolean written = copy.isFile() && read(copy).contains("hostapp/Callbacks")
            && !new File(copy.getParentFile(), "Missing.class").exists();
        String[] result = end(name, p);
        // The original Req.class in the application folder must stay unmodified.
        assertTrue(result[0] + result[1], written && !read(new File(app, "hostapp/Req.class")).contains("hostapp/Callbacks"));
        // Keys such as those BcmClassLoader logs on failure must not appear.
        assertFalse(result[1], result[1].contains("BCM_MAIN_"));
    }

    /** The classes whose methods the probe run time saw entered. */
    private static List<String> entered(String err) {
        List<String> names = new ArrayList<String>();
        // For example, "userMethodEnter(int methodId) 3 hostapp.Sel.twice" yields
        // hostapp.Sel.twice; order is kept, and the tests compare it.
        Matcher m = Pattern.compile("userMethodEnter\\(int methodId\\) \\d+ (\\S+)").matcher(err);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    @Test
    public void j5PreProcessorInstrumentsSelectedClassesOnly() throws Exception {
        // Plug-in host with the run-time and application folders; the output stays PLAIN while
        // both Sel and SelRt are entered.
        String[] r = run("j5", boot, "-cp", cp, "hostexample.PluginHost", "com.welnomex.bcm.weblogic.BcmPreProcessor",
            rt.getPath(), app.getPath(), "hostapp.Main");
        assertEquals(r[1], PLAIN, r[0]);
        assertEquals(Arrays.asList("hostapp.Sel.<init>", "hostapp.Sel.twice", "hostapp.SelRt.<init>", "hostapp.SelRt.half"),
            entered(r[1]));
        assertTrue(r[1].contains("CYNB6110I") && !r[1].contains("BCM_MAIN_"));
    }

    @Test
    public void j7PluginWrapsRequestClassInPortalModeAndPassesRuntimeClasses() throws Exception {
        // Portal mode wraps the request, but only the application-folder class Sel is entered;
        // SelRt from the run-time folder passes through.
        String[] r = run("j7", boot, "-cp", cp, "hostexample.PluginHost", "com.welnomex.bcm.websphere.BcmPlugin",
            rt.getPath(), app.getPath(), "hostapp.Main");
        assertEquals(r[1], WRAPPED, r[0]);
        assertEquals(Arrays.asList("hostapp.Sel.<init>", "hostapp.Sel.twice"), entered(r[1]));
    }

    @Test
    public void j6StartupLoaderWritesCopiesWhenServerClassLoads() throws Exception {
        // The platform key selects req.xml, and weblogic.Name names the folder under lib/monitored
        // that the copy goes to.
        Process p = start("j6", "-cp", cp, "-Djava.system.class.loader=com.welnomex.bcm.weblogic.CustomCLWL",
            "-Dappserver.platform=wls81", "-Dweblogic.Name=wl1", "weblogic.Server");
        assertCopy("j6", p, "weblogic.Server wl1 running", new File(home, "lib/monitored/wl1/hostapp/Req.class"));
    }

    @Test
    public void j8ConstructedInterceptorWritesCopies() throws Exception {
        // am.appserver names the copy's folder.
        Process p = start("j8", "-cp", cp, "-Dam.appserver=ws1", "hostexample.InterceptorHost", "ws");
        assertCopy("j8", p, "constructed", new File(home, "lib/monitored/ws1/hostapp/Req.class"));
    }

    @Test
    public void j8CopiesWholeRequestClassReadFromAJarStream() throws Exception {
        // Req comes first on the class path, inside a jar that the custom system loader reads as a
        // stream; the copy must still be the whole instrumented class.
        File reqJar = new File(tmp.getRoot(), "req.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(reqJar));
        jar.putNextEntry(new ZipEntry("hostapp/Req.class"));
        jar.write(Files.readAllBytes(new File(app, "hostapp/Req.class").toPath()));
        jar.close();
        Process p = start("j8jar", "-cp", reqJar.getPath() + File.pathSeparator + cp,
            "-Djava.system.class.loader=jarstream.JarStreamLoader", "-Dam.appserver=ws2", "hostexample.InterceptorHost", "ws");
        assertCopy("j8jar", p, "constructed", new File(home, "lib/monitored/ws2/hostapp/Req.class"));
    }

    @Test
    public void j9BrokerInterceptorAnswersForRegisteredClasses() throws Exception {
        // The host prints each class name and whether it is registered: Req is in req.xml and Main
        // is not.
        String[] r = run("j9", "-cp", cp, "hostexample.InterceptorHost", "wbi", "hostapp.Req", "hostapp.Main");
        assertEquals(r[1], "hostapp.Req true\nhostapp.Main false\n", r[0]);
        assertTrue(r[1].contains("CYNB6112I") && !r[1].contains("BCM_MAIN_"));
    }

    /** ClassLoaderInstrumentationUtility's main in this JVM; what it printed. */
    private static String patch(String... args) throws Exception {
        // Captures what main prints; the finally block restores System.out even when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ClassLoaderInstrumentationUtility.main(args);
        } finally {
            System.setOut(old);
        }
        return printed.toString();
    }

    /** The instructions of a method as opcode and operand, without labels, lines and frames. */
    private static List<String> code(InputStream in, String method) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(in).accept(node, 0);
        in.close();
        List<String> code = new ArrayList<String>();
        for (MethodNode m : node.methods) {
            // Only the method with that name contributes; for other methods the loop starts at
            // null and adds nothing.
            for (AbstractInsnNode i = m.name.equals(method) ? m.instructions.getFirst() : null; i != null; i = i.getNext()) {
                // Labels, line numbers and frames have opcode -1. Real instructions give, for
                // example, "25 1" for an aload of local 1, and calls add owner.name.
                if (i.getOpcode() >= 0) {
                    code.add(i.getOpcode() + (i instanceof VarInsnNode ? " " + ((VarInsnNode) i).var : "")
                        + (i instanceof MethodInsnNode ? " " + ((MethodInsnNode) i).owner + "." + ((MethodInsnNode) i).name : ""));
                }
            }
        }
        return code;
    }

    @Test
    public void j10PatchedDefineClassStartsWithTemplateAndHandsClassesToBootstrap() throws Exception {
        String printed = patch("-JavaRoot", tmp.getRoot().getPath(), "-JarFile", inJar.getName(), "-ClassLoader", LOADER,
            "-OutFile", new File(tmp.getRoot(), "out.jar").getPath(), "-OutFileVersion", "-Replace", REPLACE);
        // -OutFileVersion puts java.vm.version into the output name, with colons replaced.
        File out = new File(tmp.getRoot(), ("out." + System.getProperty("java.vm.version") + ".jar").replace(':', '_'));
        assertTrue(printed, out.isFile());
        JarFile jar = new JarFile(out);
        List<String> template = code(ClassLoaderMods.class.getResourceAsStream("ClassLoaderMods.class"), "defineClassPreProcessing");
        // Without its return, the template must match the patched method's prefix, after which the
        // original body follows.
        template.remove(template.size() - 1); // its return
        List<String> patched = code(jar.getInputStream(jar.getEntry(LOADER + ".class")), "defineClass");
        // More than five instructions keeps the prefix comparison from being trivial.
        assertTrue(jar.getEntry("hostapp/Main.class") == null && template.size() > 5);
        assertEquals(template, patched.subList(0, template.size()));
        jar.close();

        // The patched jar comes before cp, so its HookLoader is the one that runs, over the folder
        // holding every class.
        String[] r = run("j10", boot, "-cp", out.getPath() + File.pathSeparator + cp, "hostapp.HookLoader", all.getPath(), "hostapp.Main");
        assertEquals(r[1], WRAPPED, r[0]);
        assertEquals(Arrays.asList("hostapp.Sel.<init>", "hostapp.Sel.twice", "hostapp.SelRt.<init>", "hostapp.SelRt.half"),
            entered(r[1]));
    }

    @Test
    public void j10EarlyReturnInTemplateGoesOnWithTheOriginalDefineClass() throws Exception {
        File out = new File(tmp.getRoot(), "early.jar");
        // This template returns early; the program must still print PLAIN and its selected classes
        // must still be entered, so the original defineClass runs after it.
        String printed = patch("-JavaRoot", tmp.getRoot().getPath(), "-JarFile", inJar.getName(), "-ClassLoader", LOADER,
            "-OutFile", out.getPath(), "-Replace", "/hooktemplates/EarlyReturnMods.class");
        String[] r = run("j10early", boot, "-cp", out.getPath() + File.pathSeparator + cp, "hostapp.HookLoader", all.getPath(),
            "hostapp.Main");
        assertEquals(printed + r[1], PLAIN, r[0]);
        assertEquals(Arrays.asList("hostapp.Sel.<init>", "hostapp.Sel.twice", "hostapp.SelRt.<init>", "hostapp.SelRt.half"),
            entered(r[1]));
    }

    @Test
    public void j10MissingOptionIsNamedAndJarIsClosedWithoutTheLoader() throws Exception {
        // Without -OutFile the utility names the missing option in what it prints.
        assertTrue(patch("-JavaRoot", tmp.getRoot().getPath(), "-Replace", REPLACE).contains("Required parameter missing:  -OutFile"));
        File out = new File(tmp.getRoot(), "none.jar");
        // The loader named here is not in the jar, so nothing is patched.
        patch("-JavaRoot", tmp.getRoot().getPath(), "-JarFile", inJar.getName(), "-ClassLoader", "hostapp/Absent",
            "-OutFile", out.getPath(), "-Replace", REPLACE);
        // Opening succeeds only if the utility wrote the central directory, that is, closed the
        // output jar.
        JarFile jar = new JarFile(out); // a file without central directory does not open
        assertTrue(jar.getEntry(LOADER + ".class") == null);
        jar.close();
    }
}
