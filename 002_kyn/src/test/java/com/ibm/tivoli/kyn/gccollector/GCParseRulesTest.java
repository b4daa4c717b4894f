/*
 * Checks the parse engine against the less common forms of an allocation-failure message in the
 * verbose GC log. It also checks that malformed messages raise ParseException from the parser and
 * leave a handler's buffer and summary empty. The parse helper goes through the shared instance
 * from getParserInstance.
 */
package com.ibm.tivoli.kyn.gccollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.junit.Test;

/** The rules of the IBM verbose GC log that the parse rests on. */
public class GCParseRulesTest {
    private static KYNIGCObjectRecord parse(String message) throws ParseException {
        return KYNIBMGCParseEngine.getParserInstance().parse(message);
    }

    /**
     * An AF without "need", "%% free", a "<GC:" cycle after a numbered one, "totally out of heap
     * space" before "shrank heap by ... to", and an English timestamp under another locale.
     */
    @Test
    public void afMessageInItsOtherForms() throws Exception {
        // Under a German default locale, the English day and month names of the cycle timestamp
        // must still parse; the finally block restores the locale so no other test sees the
        // change.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        KYNIBMGCAFRecord af;
        try {
            af = (KYNIBMGCAFRecord) parse("<AF[7]: Allocation Failure. 15 ms since last AF>\n"
                    + "<AF[7]: managing allocation failure, action=2 (0/1000)>\n"
                    + "  <GC(9): GC cycle started Thu Mar 03 01:02:03 2005\n"
                    + "  <GC(9): freed 100 bytes, 5%% free (50/1000), in 3 ms>\n"
                    + "  <GC: freed 200 bytes, 7% free (70/1000), in 4 ms>\n"
                    + "<AF[7]: totally out of heap space>\n"
                    + "<AF[7]: shrank heap by 4096 to 996 bytes, 5% free>\n"
                    + "<AF[7]: completed in 9 ms>\n");
        } finally {
            Locale.setDefault(locale);
        }
        // Without "need" the need is 0, and "shrank heap by 4096" becomes a heap change of -4096
        // to 996 bytes.
        assertEquals("AF[7]: need 0 bytes, 15 ms since last AF, action 2, heap changed by -4096 to 996 bytes,"
                + " totally out of heap space, completed in 9 ms", af.toString().split("\n")[0]);
        KYNIBMGCCycleRecord[] cycles = af.getGCCycles();
        // Each cycle becomes its own record: the numbered GC(9) and the unnumbered "<GC:" one.
        assertEquals(2, cycles.length);
        // The calendar uses the default time zone, so the cycle's start time must be read as local
        // time.
        assertEquals(new GregorianCalendar(2005, Calendar.MARCH, 3, 1, 2, 3).getTimeInMillis(), cycles[0].mStartTime);
        // The "5%%" form still yields 5 percent free; the fields are number, bytes freed, percent
        // free, heap free, heap size and elapsed ms.
        assertEquals("9 100 5 50 1000 3", cycles[0].mNumber + " " + cycles[0].getBytesFreed() + " "
                + cycles[0].mPercentFree + " " + cycles[0].getHeapfree() + " " + cycles[0].getHeapSize() + " "
                + cycles[0].getTimeElapsed());
        // The unnumbered cycle gets number 0.
        assertEquals("0 200 7 70 1000 4", cycles[1].mNumber + " " + cycles[1].getBytesFreed() + " "
                + cycles[1].mPercentFree + " " + cycles[1].getHeapfree() + " " + cycles[1].getHeapSize() + " "
                + cycles[1].getTimeElapsed());
        // An allocation failure with no cycle lines yields an empty array, not null.
        assertEquals(0, ((KYNIBMGCAFRecord) parse("<AF[8]: Allocation Failure. need 8 bytes>\n"
                + "<AF[8]: completed in 1 ms>\n")).getGCCycles().length);
    }

    /** A token without its number, or a timestamp that is not one, fails the parse; the handler drops it. */
    @Test
    public void messageThatDoesNotParseIsDropped() throws Exception {
        // Each message breaks one rule: a non-numeric AF index, a day name that is not English,
        // and a freed count that is not a number.
        String[] broken = {"<AF[x]: Allocation Failure. need 8 bytes>\n",
                "<GC(3): GC cycle started Mi Aug 10 15:32:54 2005\n",
                "<GC(3): freed many bytes, 5% free (50/1000), in 3 ms>\n"};
        // The handler is not started; setCircularBufferLogic(8) gives it a buffer so handleMessage
        // can be called directly.
        KYNIBMGCLogMessageHandler handler = new KYNIBMGCLogMessageHandler(new KYNFileGCLog("unused"));
        handler.setCircularBufferLogic(8);
        for (int i = 0; i < broken.length; i++) {
            try {
                parse(broken[i]);
                fail(broken[i]);
            } catch (ParseException expected) {
                // the message is malformed
            }
            handler.handleMessage(broken[i]);
        }
        // An empty buffer and a summary with type 1 and no attributes show that no record was kept
        // and nothing was counted.
        assertNull(handler.mBuffer.peek());
        assertEquals("type=1 {}", handler.mSummary.toString());
    }
}
