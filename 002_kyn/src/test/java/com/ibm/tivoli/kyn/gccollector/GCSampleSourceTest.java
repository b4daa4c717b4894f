package com.ibm.tivoli.kyn.gccollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;
import com.ibm.tivoli.kyn.networkcontroller.request.KYNICollectedDataHandler;
import com.ibm.tivoli.kyn.networkcontroller.request.KYNPollRequest;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J17: the handler as a sample source, the summary rules and the log reader. */
public class GCSampleSourceTest {
    /** A cycle on its own: 22020096 bytes used, 9437184 bytes less than in the sample. */
    static final String CYCLE = "<GC(2): GC cycle started Wed Aug 10 15:33:00 2005\n"
            + "<GC(2): freed 1048576 bytes, 60% free (33030144/55050240), in 7 ms>\n"
            + "<GC(2): refs: soft 0 (age >= 32), weak 5, final 0, phantom 0>\n"
            + "<GC(2): moved 3 objects, 96 bytes, reason=2>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps each sample's text as it is handed over. */
    static class Recorder implements KYNICollectedDataHandler {
        List<String> samples = new ArrayList<String>();

        public void handleSamples(KYNSample sample) {
            samples.add(sample.toString());
        }

        public void handleSamples(byte[] samples) {
            throw new UnsupportedOperationException();
        }
    }

    private static KYNIBMGCLogMessageHandler handler() {
        KYNIBMGCLogMessageHandler handler = new KYNIBMGCLogMessageHandler(new KYNFileGCLog("unused"));
        handler.setCircularBufferLogic(8);
        return handler;
    }

    private static List<String> returnSamples(KYNIBMGCLogMessageHandler handler) throws Exception {
        Recorder recorder = new Recorder();
        handler.getSampleHandler().returnSamples(recorder, 0, new KYNPollRequest());
        return recorder.samples;
    }

    @Test
    public void returnSamplesHandsOverTheRecordsAndTheSummary() throws Exception {
        KYNIBMGCLogMessageHandler handler = handler();
        handler.handleMessage(GCLogViewerTest.sample());
        List<String> samples = returnSamples(handler);
        assertEquals(3, samples.size());
        assertTrue(samples.get(0), samples.get(0).matches("type=2 \\{360=\\d+, 361=1, 362=65552, 363=1234, 364=1,"
                + " 365=1048576, 366=56098816, 367=0, 368=23, 369=1}"));
        assertTrue(samples.get(1), samples.get(1).matches("type=3 \\{360=\\d+, 370=1, 371=\\d+, 372=20971520, 373=43,"
                + " 374=23592960, 375=55050240, 376=22, 377=19, 378=3, 379=0, 380=1, 381=2, 382=3, 383=4,"
                + " 384=1200, 385=65536, 386=1}"));
        assertEquals(GCLogViewerTest.SUMMARY, samples.get(2));
        assertEquals("the buffer was drained", "type=1 {358=0}", returnSamples(handler).get(0));
    }

    /**
     * Each interval starts its totals afresh (a cycle on its own counts once), and the heap delta
     * 357 is taken against the last interval's used heap, in whole KB even when negative.
     */
    @Test
    public void summaryStartsAfreshEachIntervalAndTakesTheHeapDeltaFromTheLast() throws Exception {
        KYNIBMGCLogMessageHandler handler = handler();
        handler.handleMessage(GCLogViewerTest.sample());
        returnSamples(handler);
        handler.handleMessage(CYCLE);
        List<String> samples = returnSamples(handler);
        assertEquals(2, samples.size());
        assertEquals("type=1 {341=5, 342=3, 352=1, 353=1024, 354=21504, 355=32256, 356=7, 357=-9216, 358=60}",
                samples.get(1));
    }

    /** After an interval without a cycle, the heap delta is still taken against the last cycle's used heap. */
    @Test
    public void heapDeltaAfterAQuietIntervalIsTakenFromTheLastCycle() throws Exception {
        KYNIBMGCLogMessageHandler handler = handler();
        handler.handleMessage(GCLogViewerTest.sample());
        returnSamples(handler);
        assertEquals("type=1 {358=0}", returnSamples(handler).get(0));
        handler.handleMessage(CYCLE);
        String summary = returnSamples(handler).get(1);
        assertTrue(summary, summary.contains(" 357=-9216,"));
    }

    /** The allocation frequency 358 is the interval's runs per minute: three cycles in 60 seconds give 3. */
    @Test
    public void allocationFrequencyIsTheRunsPerMinuteOfTheInterval() throws Exception {
        KYNIBMGCLogMessageHandler handler = handler();
        for (int i = 0; i < 3; i++) {
            handler.handleMessage(CYCLE);
        }
        handler.preHandleSummarySampleUpdate(60, handler.mBuffer.drain());
        assertEquals(3, handler.mSummary.getNumeric(358));
    }

    private static List<Object> awaitRecords(KYNIBMGCLogMessageHandler handler, int count) throws Exception {
        List<Object> records = new ArrayList<Object>();
        for (int i = 0; i < 500 && records.size() < count; i++) {
            Thread.sleep(10);
            records.addAll(handler.mBuffer.drain());
        }
        return records;
    }

    /**
     * The reader skips text before the first message, cuts the log into messages at unindented
     * start lines, hands over the last one once the log is quiet, and later reads only what is new.
     */
    @Test
    public void readerCutsTheLogIntoMessagesAndReadsOnlyWhatIsNew() throws Exception {
        try {
            new KYNIBMGCLogMessageHandler(new KYNFileGCLog(new File(tmp.getRoot(), "missing").getPath())).start();
            throw new AssertionError("a missing log was connected");
        } catch (IOException expected) {
            // start fails as main expects
        }
        File log = tmp.newFile();
        FileWriter writer = new FileWriter(log);
        writer.write("JVM started\n" + GCLogViewerTest.sample() + CYCLE);
        writer.flush();
        KYNIBMGCLogMessageHandler handler = new KYNIBMGCLogMessageHandler(new KYNFileGCLog(log.getPath()), 10);
        handler.start();
        try {
            List<Object> records = awaitRecords(handler, 2);
            assertEquals(2, records.size());
            assertEquals(1, ((KYNIBMGCAFRecord) records.get(0)).getGCCycles().length);
            assertEquals(2, ((KYNIBMGCCycleRecord) records.get(1)).mNumber);
            writer.write(GCLogViewerTest.sample().replace("[1]", "[2]"));
            writer.close();
            records = awaitRecords(handler, 1);
            assertEquals(1, records.size());
            assertEquals(2, ((KYNIBMGCAFRecord) records.get(0)).mNumber);
        } finally {
            handler.shutdown();
        }
    }

    /**
     * A last line written in two parts, its end after a quiet read, gives the same records and
     * summary as the whole log read at once.
     */
    @Test
    public void readerWaitsForTheEndOfAHalfWrittenLastLine() throws Exception {
        String sample = GCLogViewerTest.sample();
        KYNIBMGCLogMessageHandler whole = handler();
        whole.handleMessage(sample);
        File log = tmp.newFile();
        FileWriter writer = new FileWriter(log);
        writer.write(sample.substring(0, sample.length() - 1));
        writer.flush();
        KYNIBMGCLogMessageHandler handler = new KYNIBMGCLogMessageHandler(new KYNFileGCLog(log.getPath()), 10);
        handler.start();
        try {
            Thread.sleep(100);
            writer.write("\n");
            writer.close();
            for (int i = 0; i < 100 && handler.mBuffer.peek() == null; i++) {
                Thread.sleep(10);
            }
            assertEquals(returnSamples(whole).toString().replaceAll("360=\\d+", ""),
                    returnSamples(handler).toString().replaceAll("360=\\d+", ""));
        } finally {
            handler.shutdown();
        }
    }
}
