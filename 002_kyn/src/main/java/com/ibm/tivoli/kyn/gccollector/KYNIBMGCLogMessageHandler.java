/*
 * Turns records parsed from an IBM JVM verbose GC log into samples for a collected-data handler,
 * and keeps a running summary sample in the shared mSummary. getParseEngine picks the parser from
 * the java.vm.version property. postParseProcessing sends each GC cycle, including cycles nested
 * inside AF records, to updateSummarySample, which updates summary attributes under the mSummary
 * lock. preHandleSummarySampleUpdate must run before postHandleSummarySampleUpdate: the pre hook
 * writes a per-minute rate from mTotalGCRun, and the post hook carries the used-heap baseline
 * forward and clears the per-interval counters. main and ConsumerThread form a console harness
 * over a log file.
 */
package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.kyn.networkcontroller.exception.KYNSampleCollectionInterruptedException;
import com.ibm.tivoli.kyn.networkcontroller.request.KYNICollectedDataHandler;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <UL>
 * <LI> Monitors the IBM java GC log i.e. verbose:file and
 * processes the data.</LI>
 * <LI> Can send one or more internally generated samples. </LI>
 * <LI> Runs in its own thread(s). </LI>
 * </UL>
 */
class KYNIBMGCLogMessageHandler
        extends KYNGCSampleHandlerImpl {
    public static final String COPYRIGHT =
            "Licensed Materials - Property of IBM\n" +
            "5724-L62\n\n\n" +
            "(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
            "@(#)69   1.3   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIBMGCLogMessageHandler.java, am_itm.probe, itcam6, 20070630_FP6 7/23/06 12:03:25\n";
    /**
     * Category name under which LogUtil returns the class-wide traceLogger.
     */
    public static final String TRACE_LOGGER =
            "CYN.trc.kyn.gccollector.KYNIBMGCLogMessageHandler";

    private static final IExtendedLogger
            traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);


    /**
     * Level at which every entry and exit trace in this class is written; each trace call is
     * guarded by isLogging at this level, so the argument arrays and boxed Integers are built only
     * when that level is on.
     */
    private static final LogLevel defaultMethodTraceLogLevel =
            LogLevel.DEBUG_MIN;


    /**
     * Passes the log source to the superclass; the rest of the body only traces entry and exit.
     */
    public KYNIBMGCLogMessageHandler(KYNIGCLogInputStream input) {
        super(input);

        final String METHOD = "KYNIBMGCLogMessageHandler(KYNIGCLogInputStream input)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, input);
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Same as the one-argument constructor, but also hands aPollFrequency on to the superclass;
     * the value is boxed only for the trace.
     */
    public KYNIBMGCLogMessageHandler(KYNIGCLogInputStream input, int aPollFrequency) {
        super(input, aPollFrequency);

        final String METHOD = "KYNIBMGCLogMessageHandler(KYNIGCLogInputStream input, int aPollFrequency)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, input, new Integer(aPollFrequency));
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Stops the superclass first and then zeroes the heap baselines and the run count, so a later
     * start measures its first heap delta against zero rather than against a stale reading.
     */
    public synchronized void shutdown()
            throws Exception {
        final String METHOD = "shutdown()";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
        }

        super.shutdown();

        mLastUsedHeapBytes = 0;
        mCurrUsedHeapBytes = 0;
        mTotalGCRun = 0;

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    public synchronized void start()
            throws Exception {
        final String METHOD = "start()";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
        }

        // The buffer logic is set up through setCircularBufferLogic(1024) on a first start, and
        // also on a running handler whose buffer is missing; a running handler that has a buffer
        // keeps it and its queued records.
        if (!mRunning || mBuffer == null) {
            setCircularBufferLogic(1024);
        }

        // Counters are cleared only when the handler is not yet running, so calling start again on
        // a running handler keeps the current interval's cycle count and heap baseline.
        if (!mRunning) {
            mLastUsedHeapBytes = 0;
            mCurrUsedHeapBytes = 0;
            mTotalGCRun = 0;
        }

        super.start();

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Only an exact java.vm.version of "2.3" selects the JDK 5 parser; any other value, or a
     * missing property (null), falls back to KYNIBMGCParseEngine.
     */
    protected KYNIGCParseEngine getParseEngine() {
        String vmVersion = System.getProperty("java.vm.version");

        if (vmVersion != null && vmVersion.equals("2.3")) {
            return KYNIBMJDK5GCParseEngine.getParserInstance();
        } else {
            return KYNIBMGCParseEngine.getParserInstance();
        }
    }


    protected void postParseProcessing(KYNIGCObjectRecord objRecord) {
        final String METHOD = "postParseProcessing(KYNIGCObjectRecord objRecord)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, objRecord);
        }

        // An AF record is not counted on its own: only its nested cycles reach
        // updateSummarySample, so an AF record holding two cycles adds 2 to mTotalGCRun. Records
        // of any other type leave the summary untouched.
        if (objRecord instanceof KYNIBMGCAFRecord) {
            KYNIBMGCCycleRecord[] gcRecords = ((KYNIBMGCAFRecord) objRecord).getGCCycles();

            for (int i = 0; i < gcRecords.length; i++) {
                updateSummarySample(gcRecords[i]);
            }
        } else if (objRecord instanceof KYNIBMGCCycleRecord) {
            updateSummarySample((KYNIBMGCCycleRecord) objRecord);
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    protected void handleObjRecord(KYNICollectedDataHandler handler,
                                   int intervalTime,
                                   KYNIGCObjectRecord record) throws KYNSampleCollectionInterruptedException {
        final String METHOD = "handleObjRecord(KYNICollectedDataHandler handler, int intervalTime, KYNIGCObjectRecord record)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD,
                    new Object[]{handler, new Integer(intervalTime), record});
        }

        // The record's own sample goes first, followed by one sample for each nested cycle of an
        // AF record, so an AF record with two cycles produces three handleSamples calls, all built
        // with the same intervalTime. A KYNSampleCollectionInterruptedException from any call
        // skips the calls after it.
        handler.handleSamples(record.toSample(intervalTime));

        if (record instanceof KYNIBMGCAFRecord) {
            KYNIBMGCCycleRecord[] gcRecords = ((KYNIBMGCAFRecord) record).getGCCycles();

            for (int i = 0; i < gcRecords.length; i++) {
                // Handle the GC cycle sub-records of AF records
                handler.handleSamples(gcRecords[i].toSample(intervalTime));
            }
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    protected void handleSummarySample(KYNICollectedDataHandler handler,
                                       int intervalTime,
                                       List aGCRecords) throws KYNSampleCollectionInterruptedException {
        final String METHOD = "handleSummarySample(KYNICollectedDataHandler handler, int intervalTime, List aGCRecords)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD,
                    new Object[]{handler, new Integer(intervalTime), aGCRecords});
        }

        // Passes the shared mSummary object itself. intervalTime and aGCRecords are only recorded
        // in the trace here; the summary's content was set by updateSummarySample and the pre
        // hook.
        handler.handleSamples(mSummary);

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    protected void preHandleSummarySampleUpdate(int intervalTime, List aGCRecords) {
        final String METHOD = "preHandleSummarySampleUpdate(int intervalTime, List aGCRecords)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, new Integer(intervalTime), aGCRecords);
        }

        super.preHandleSummarySampleUpdate(intervalTime, aGCRecords);

        // Runs per minute of the interval. intervalTime is in seconds, and an interval shorter
        // than a second counts as one. For example, 3 runs in 60 seconds gives 3.
        long rate = mTotalGCRun * 60L / Math.max(intervalTime, 1);

        // Attr: KYN_Summary_ALLOCFREQ
        mSummary.put(358,
                rate);

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * The order matters here. The current used heap of an interval that had a GC cycle must be
     * copied into mLastUsedHeapBytes before it is zeroed, and an interval without one keeps the
     * last value; otherwise the next interval's heap delta would be taken against zero.
     */
    protected void postHandleSummarySampleUpdate(int intervalTime, List aGCRecords) {
        final String METHOD = "postHandleSummarySampleUpdate(int intervalTime, List aGCRecords)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, new Integer(intervalTime), aGCRecords);
        }

        super.postHandleSummarySampleUpdate(intervalTime, aGCRecords);

        // Example: an interval ends with 40 MB used; the next interval has no cycle, so the
        // baseline stays at 40 MB; a cycle after that reads 50 MB used and reports a delta of
        // getKB(10 MB). The baseline moves only here, so two cycles in one interval that read 50
        // MB and then 55 MB both measure against 40 MB, and attribute 357 ends at getKB(15 MB).
        if (mTotalGCRun > 0) {
            mLastUsedHeapBytes = mCurrUsedHeapBytes;
        }

        // Cleanup
        mCurrUsedHeapBytes = 0;
        // Clearing the run count here makes the next pre hook's rate count only the cycles of the
        // next interval.
        mTotalGCRun = 0;

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Called once per GC cycle. Under the mSummary lock, attributes 341 (soft, weak, final and
     * phantom refs summed), 342 (moved objects), 353 (freed bytes in KB) and 356 (elapsed time)
     * are added to their current values. Attributes 352, 354, 355 and 357 are overwritten with the
     * latest run count and this cycle's heap figures. Holding the lock keeps the summary print in
     * showMessages from seeing a half-updated set.
     */
    private void updateSummarySample(KYNIBMGCCycleRecord record) {
        final String METHOD = "updateSummarySample(KYNIBMGCCycleRecord record)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, record);
        }

        synchronized (mSummary) {
            // Attr: KYN_Summary_GCRUN
            mTotalGCRun++;
            // Stores the running count for the interval, so after the third cycle attribute 352
            // reads 3.
            mSummary.put(352,
                    mTotalGCRun);

            // Attr: KYN_Summary_COBJ
            mSummary.put(341,
                    (mSummary.getNumeric(
                            341) +
                            record.getSoftRefs() +
                            record.getWeakRefs() +
                            record.getFinalRefs() +
                            record.getPhantomRefs())
            );

            // Attr: KYN_Summary_MOBJ
            mSummary.put(342,
                    (mSummary.getNumeric(
                            342) +
                            record.getMovedObjects())
            );

            // Attr: KYN_Summary_COBYTE
            mSummary.put(353,
                    (mSummary.getNumeric(
                            353) +
                            KYNGCLogMessageHandlerImpl.getKB(record.getBytesFreed()))
            );

            // Attr: KYN_Summary_HTOTAL
            mCurrUsedHeapBytes = record.getHeapSize() - record.getHeapfree();
            // Used heap is this cycle's heap size minus its free heap: a 64 MB heap with 24 MB
            // free gives 40 MB used. The value is stored in KB and is also kept in
            // mCurrUsedHeapBytes for the delta that follows and for the post hook.
            mSummary.put(354,
                    KYNGCLogMessageHandlerImpl.getKB(mCurrUsedHeapBytes));

            // Attr: KYN_Summary_DATTOTAL
            mSummary.put(357,
                    KYNGCLogMessageHandlerImpl.getKB(mCurrUsedHeapBytes - mLastUsedHeapBytes));

            // Attr: KYN_Heap_FREE
            mSummary.put(355,
                    KYNGCLogMessageHandlerImpl.getKB(record.getHeapfree()));

            // Attr: KYN_Summary_GCTIME
            mSummary.put(356,
                    (mSummary.getNumeric(
                            356) +
                            record.getTimeElapsed())
            );
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Console test helper that collects buffered records, prints them, and then prints the
     * summary. It passes 0 as intervalTime, which the pre hook treats as one second, so 3 cycles
     * print a rate of 3 * 60 / 1 = 180. The post hook then clears the run count and the current
     * heap, so each call acts as an interval boundary.
     */
    void showMessages(PrintStream out) throws InterruptedException {
        final String METHOD = "showMessages(PrintStream out)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, out);
        }

        out.println("Draining messages off buffer");
        List gcRecords = new ArrayList();

        // Two passes: the first drains whatever is buffered and then wakes the worker, and the
        // second drains again whatever is present by then. peek guards each drain, so an empty
        // buffer is skipped.
        for (int i = 0; i < 2; i++) {
            if (mBuffer.peek() != null) {
                gcRecords.addAll(mBuffer.drain());
            }

            if (i == 0) {
                mWorker.wakeUp();
            }
        }

        if (gcRecords.size() > 0) {
            for (int i = 0; i < gcRecords.size(); i++) {
                out.println("Now displaying bufffered record:");
                out.println(gcRecords.get(i).toString());
            }
        }

        // Holding the mSummary lock across the pre hook, the print and the post hook stops
        // updateSummarySample, which locks the same object, from changing counts between the
        // moment the rate is written and the moment the counters are cleared.
        synchronized (mSummary) {
            preHandleSummarySampleUpdate(0, gcRecords);
            out.println("Summary Sample:");
            out.println(mSummary.toString());
            postHandleSummarySampleUpdate(0, gcRecords);
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Blocks in mBuffer.take() until one record is available and then prints it; an interrupt
     * during the wait propagates as InterruptedException.
     */
    void showMessage(PrintStream out) throws InterruptedException {
        final String METHOD = "showMessagesPrintStream out)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, out);
        }

        out.println("Waiting to grab messages from buffer");
        Object gcRecord = mBuffer.take();
        out.println("Now displaying buffered record:");
        out.println(gcRecord.toString());

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }

    }


    /**
     * Console entry point that expects a GC log file name. It exits with -1 when no name is given
     * or when start fails; otherwise it starts the handler on a KYNFileGCLog and then starts a
     * ConsumerThread that prints from it.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage IBMGCLogMessageHandler <logfilename>");
            System.exit(-1);
        }
        System.out.println(args[0]);
        KYNFileGCLog gcInput = new KYNFileGCLog(args[0]);
        KYNIBMGCLogMessageHandler handler = new KYNIBMGCLogMessageHandler(gcInput);

        System.out.println("Starting producer thread");

        try {
            handler.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        System.out.println("Starting consumer thread");
        new Thread(new ConsumerThread(handler)).start();
    }


    /**
     * Polls the handler once a second through showMessages and prints to System.out.
     */
    private static class ConsumerThread
            implements Runnable {
        private KYNIBMGCLogMessageHandler mHandler;


        ConsumerThread(KYNIBMGCLogMessageHandler handler) {
            final String METHOD = "ConsumerThread(KYNIBMGCLogMessageHandler handler)";

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, handler);
            }

            mHandler = handler;

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
            }
        }


        public void run() {
            final String METHOD = "run()";

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
            }

            try {
                // The loop has no exit of its own; it ends only when sleep or showMessages throws
                // InterruptedException, after which run traces its exit and returns.
                while (true) {
                    Thread.sleep(1000);
                    mHandler.showMessages(System.out);
                }
            }
            catch (InterruptedException ie) {
                // OK to fall through
            }

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
            }
        }

    }

}
