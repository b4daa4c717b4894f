/*
 * Checks that ProxyLogger trace loggers drop every call before ProxyLogger.init. After init with
 * this class loader, they forward each entry, exit, exception and log overload to the bound
 * logging library, which writes to System.err. The same Runnable runs before and after init, so
 * both captures cover identical calls. capture swaps System.err and the bcm.trace.level property
 * only for the body and restores both.
 */
package com.welnomex.bcm.bootstrap.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assume;
import org.junit.Test;

/**
 * J14: the trace bridge to the logging stand-in. This is the only test that calls ProxyLogger.init,
 * so the loggers are unbound when it starts.
 */
public class ProxyLoggerTest {
    /**
     * One expected line ending per INFO call, in run order; the empty string stands for log
     * without text, and the array entry prints as [p, q].
     */
    private static final String[] EXPECTED = {"ENTRY", "ENTRY p", "ENTRY p q", "ENTRY [p, q]", "RETURN",
        "RETURN 1", "RETURN 2", "RETURN 3", "RETURN 4.5", "RETURN 6.5", "RETURN c", "RETURN true",
        "RETURN r", "THROW java.lang.Error: e", "", "text"};

    /** Runs the body with trace level DEBUG_MIN and returns what the stand-in wrote. */
    private static String capture(Runnable body) {
        PrintStream err = System.err;
        // Saved so it can be put back; a missing property is cleared rather than set, since
        // System.setProperty rejects a null value.
        String level = System.getProperty("bcm.trace.level");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        System.setProperty("bcm.trace.level", "DEBUG_MIN");
        try {
            body.run();
        } finally {
            System.setErr(err);
            if (level == null) {
                System.clearProperty("bcm.trace.level");
            } else {
                System.setProperty("bcm.trace.level", level);
            }
        }
        // Dropping \r lets the output be split on \n where the line separator is \r\n.
        return out.toString().replace("\r", "");
    }

    private static boolean standInHasEveryBoundMethod() {
        try {
            // Init binds log(LogLevel, Object, String), so the test is skipped through Assume
            // rather than failing when the library lacks that method.
            com.ibm.tivoli.logging.jflt.IExtendedLogger.class.getMethod("log",
                com.ibm.tivoli.logging.jflt.LogLevel.class, Object.class, String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Test
    public void silentBeforeInitThenForwardsEveryCallFormAtTheBoundLevels() {
        final ITraceLogger logger = ProxyLogger.getTraceLogger("J14");
        assertSame(logger, ProxyLogger.getTraceLogger("J14"));
        Runnable calls = new Runnable() {
            public void run() {
                LogLevel l = LogLevel.INFO;
                String m = "m";
                logger.entry(l, this, m);
                logger.entry(l, this, m, "p");
                logger.entry(l, this, m, "p", "q");
                logger.entry(l, this, m, new Object[] {"p", "q"});
                logger.exit(l, this, m);
                logger.exit(l, this, m, (byte) 1);
                logger.exit(l, this, m, (short) 2);
                logger.exit(l, this, m, 3);
                logger.exit(l, this, m, 4.5f);
                logger.exit(l, this, m, 6.5d);
                logger.exit(l, this, m, 'c');
                logger.exit(l, this, m, true);
                logger.exit(l, this, m, (Object) "r");
                logger.exception(l, this, m, new Error("e"));
                logger.log(l, this, m);
                logger.log(l, this, m, "text");
                // Above the DEBUG_MIN level, so it must not appear.
                logger.log(LogLevel.DEBUG_MAX, this, m, "above the set level");
                // With level DEBUG_MIN, DEBUG_MIN is logged and DEBUG_MID is not, so the ERROR
                // line appears only if both level checks work.
                if (logger.isLogging(LogLevel.DEBUG_MIN) && !logger.isLogging(LogLevel.DEBUG_MID)) {
                    logger.log(LogLevel.ERROR, this, m, "levels");
                }
            }
        };
        assertEquals("", capture(calls));
        // Before init, nothing is written and the levels are not yet initialized.
        assertFalse(LogLevel.INFO.isInitialized());

        Assume.assumeTrue("stub-logging lacks log(LogLevel, Object, String)", standInHasEveryBoundMethod());
        ProxyLogger.init(ProxyLoggerTest.class.getClassLoader());
        String[] lines = capture(calls).split("\n");
        // Each line names the logger and then the calling class, here the anonymous Runnable, with
        // method m.
        String source = " J14 " + calls.getClass().getName() + ".m";
        // 17 lines: the 16 INFO lines plus the ERROR line, with the DEBUG_MAX line absent.
        assertEquals(EXPECTED.length + 1, lines.length);
        for (int i = 0; i < EXPECTED.length; i++) {
            assertTrue(lines[i], lines[i].startsWith("[INFO]" + source) && lines[i].endsWith(EXPECTED[i]));
        }
        assertEquals("[ERROR]" + source + " levels", lines[EXPECTED.length]);
    }
}
