/*
 * Runs the GC log handler's main method in a separate JVM over a sample verbose GC log and checks
 * what it prints: one parsed allocation-failure record and then the summary sample. It also checks
 * the usage line and exit status when no file is given, and that the two display methods write
 * only to the PrintStream they are given. SAMPLE and SUMMARY are shared with GCSampleSourceTest,
 * which feeds the same log to the handler and expects the same summary text.
 */
package com.ibm.tivoli.kyn.gccollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J16: the stand-alone GC log viewer. */
public class GCLogViewerTest {
    /**
     * The basedir property, when the build sets it, lets the sample resolve from another working
     * directory; without it the path is taken relative to ".".
     */
    static final File SAMPLE = new File(System.getProperty("basedir", "."), "etc/sample-gc.log");
    /**
     * KYNSample.toString prints the type and then its TreeMap, so the attributes appear in
     * ascending tag order.
     */
    static final String SUMMARY =
            "type=1 {341=10, 342=1200, 352=1, 353=20480, 354=30720, 355=23040, 356=22, 357=30720, 358=60}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole sample log as one UTF-8 string so tests can pass it to handleMessage in a
     * single call.
     */
    static String sample() throws Exception {
        return new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8");
    }

    private static Process viewer(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        // The class path joins the code-source locations of the handler class and of LogUtil, so
        // the child JVM can load the handler and the logging it uses.
        command.add(new File(KYNIBMGCLogMessageHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(LogUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        command.add(KYNIBMGCLogMessageHandler.class.getName());
        for (String arg : args) {
            command.add(arg);
        }
        // Merging stderr into stdout gives one stream to read, and the child cannot block on an
        // error pipe that nobody drains.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    public void viewerPrintsTheParsedRecordAndTheSummary() throws Exception {
        final Process process = viewer(SAMPLE.getPath());
        // The viewer may keep running after its output, so this thread kills it after 15 seconds
        // rather than let the read loop hang; as a daemon it does not keep the test JVM alive.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(15000);
                process.destroyForcibly();
            } catch (InterruptedException e) {
                // the test ended first
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Stays -1 until the header line is read, then holds the index of the line after it,
            // which is the record's first line.
            int record = -1;
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                if (record < 0 && line.equals("Now displaying bufffered record:")) {
                    record = lines.size();
                }
                // Reading stops once, at least four lines past the record, the next-to-last line
                // is the summary header; the last line read is then the summary itself, so the
                // loop need not wait for the stream to end.
                if (record > 0 && lines.size() > record + 3 && lines.get(lines.size() - 2).equals("Summary Sample:")) {
                    break;
                }
            }
            assertEquals("AF[1]: need 65552 bytes, 1234 ms since last AF, action 1, heap changed by 1048576"
                    + " to 56098816 bytes, completed in 23 ms", lines.get(record));
            assertEquals("  GC(1) started Wed Aug 10 15:32:54 2005: freed 20971520 bytes, 43% free (23592960/55050240),"
                    + " in 22 ms; mark 19 ms, sweep 3 ms, compact 0 ms; refs soft 1, weak 2, final 3, phantom 4;"
                    + " moved 1200 objects, 65536 bytes, reason 1", lines.get(record + 1));
            assertEquals(SUMMARY, lines.get(lines.size() - 1));
        } finally {
            // Interrupting ends the watchdog's sleep, and the child is destroyed whether or not
            // the assertions passed.
            watchdog.interrupt();
            process.destroyForcibly();
        }
    }

    @Test
    public void noArgumentGivesTheUsageLineAndStatus255() throws Exception {
        Process process = viewer();
        try {
            // waitFor with a timeout returns false while the child still runs, so a viewer that
            // does not exit fails the test instead of hanging it.
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            assertEquals("Usage IBMGCLogMessageHandler <logfilename>", in.readLine());
            assertEquals(255, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    /** Both display methods write every line to the stream they are given, none to System.out. */
    @Test
    public void displayWritesOnlyToItsStream() throws Exception {
        // A fresh temporary file serves as the log, and start is called before messages are
        // handled.
        KYNIBMGCLogMessageHandler handler =
                new KYNIBMGCLogMessageHandler(new KYNFileGCLog(tmp.newFile().getPath()), 10);
        handler.start();
        try {
            handler.handleMessage(sample());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bytes, true);
            // Per the expected text, showMessage prints one buffered record and showMessages
            // drains the rest and then prints the summary sample.
            handler.showMessage(out);
            handler.showMessages(out);
            // println on a PrintStream ends lines with the platform separator, so the expected
            // text uses it too.
            String nl = System.lineSeparator();
            String text = bytes.toString();
            assertTrue(text, text.startsWith("Waiting to grab messages from buffer" + nl + "Now displaying buffered record:" + nl + "AF[1]"));
            assertTrue(text, text.endsWith("Draining messages off buffer" + nl + "Summary Sample:" + nl + SUMMARY + nl));
        } finally {
            handler.shutdown();
        }
    }
}
