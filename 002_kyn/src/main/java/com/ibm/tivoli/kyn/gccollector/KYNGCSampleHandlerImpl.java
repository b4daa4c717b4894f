package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.kyn.networkcontroller.exception.KYNSampleCollectionInterruptedException;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;
import com.ibm.tivoli.kyn.networkcontroller.request.KYNICollectedDataHandler;
import com.ibm.tivoli.kyn.networkcontroller.request.KYNISampleSource;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * <UL>
 * <LI> Reads a GC log in a worker thread, cuts its text into messages and has the parse engine
 * turn each into a record. </LI>
 * <LI> Folds the records into a summary sample and keeps them in a circular buffer. </LI>
 * <LI> Returns the buffered records and the summary as samples. </LI>
 * </UL>
 */
abstract class KYNGCSampleHandlerImpl
        extends KYNGCLogMessageHandlerImpl
        implements KYNISampleSource {
    public static final String TRACE_LOGGER =
            "CYN.trc.kyn.gccollector.KYNGCSampleHandlerImpl";

    private static final IExtendedLogger
            traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);


    private static final LogLevel defaultMethodTraceLogLevel =
            LogLevel.DEBUG_MIN;

    /**
     * Milliseconds between two reads of the log when the constructor names none.
     */
    static final int DEFAULT_POLL_FREQUENCY = 500;

    /**
     * Sample type of the summary sample.
     */
    static final int SUMMARY_SAMPLE_TYPE = 1;

    protected volatile boolean mRunning;
    protected CircularBuffer mBuffer;
    protected Worker mWorker;
    protected KYNSample mSummary;
    protected long mLastUsedHeapBytes;
    protected long mCurrUsedHeapBytes;
    protected long mTotalGCRun;

    private KYNIGCLogInputStream mInput;
    private int mPollFrequency;
    private long mLastSampleTime;


    KYNGCSampleHandlerImpl(KYNIGCLogInputStream input) {
        this(input, DEFAULT_POLL_FREQUENCY);
    }


    /**
     * @param pollFrequency milliseconds the worker waits between two reads of the log
     */
    KYNGCSampleHandlerImpl(KYNIGCLogInputStream input, int pollFrequency) {
        final String METHOD = "KYNGCSampleHandlerImpl(KYNIGCLogInputStream input, int pollFrequency)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, input, new Integer(pollFrequency));
        }

        mInput = input;
        mPollFrequency = pollFrequency;
        mSummary = new KYNSample(SUMMARY_SAMPLE_TYPE);
        mLastSampleTime = System.currentTimeMillis();

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Connects the input and starts the worker. A running handler is left as it is. An input
     * that cannot connect ends the call with an IOException.
     */
    public synchronized void start()
            throws Exception {
        final String METHOD = "start()";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
        }

        if (!mRunning) {
            if (!mInput.connect()) {
                throw new IOException("Cannot connect to the GC log");
            }
            mRunning = true;
            mWorker = new Worker();
            mWorker.start();
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Stops the worker, waits for it to end and closes the input.
     */
    public synchronized void shutdown()
            throws Exception {
        final String METHOD = "shutdown()";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
        }

        stopHandleMessage();
        mWorker.join();
        mInput.close();

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Tells the worker to stop reading; it ends after the read it is in.
     */
    public void stopHandleMessage() {
        mRunning = false;
        mWorker.wakeUp();
    }


    /**
     * Keeps at most size records; when the buffer is full the oldest record gives way.
     */
    void setCircularBufferLogic(int size) {
        mBuffer = new CircularBuffer(size);
    }


    public KYNISampleSource getSampleHandler() {
        return this;
    }


    /**
     * Parses one message, folds the record into the summary and buffers it. A message the engine
     * cannot parse is traced and dropped.
     */
    public void handleMessage(String message) {
        final String METHOD = "handleMessage(String message)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, message);
        }

        try {
            KYNIGCObjectRecord record = getParseEngine().parse(message);
            postParseProcessing(record);
            mBuffer.put(record);
        }
        catch (ParseException pe) {
            if (traceLogger.isLogging(LogLevel.ERROR)) {
                traceLogger.exception(LogLevel.ERROR, this, METHOD, pe);
            }
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Hands the handler every buffered record through handleObjRecord, then the summary through
     * the summary hooks under the summary's lock. The interval time is the number of seconds
     * since the samples were last returned (or since the handler was made). This source has only
     * GC samples, so the sample type selects nothing.
     */
    public void returnSamples(KYNICollectedDataHandler _RequestHandler, int _SampleType, KYNRequest _Request)
            throws KYNSampleCollectionInterruptedException {
        final String METHOD = "returnSamples(KYNICollectedDataHandler _RequestHandler, int _SampleType, KYNRequest _Request)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD,
                    new Object[]{_RequestHandler, new Integer(_SampleType), _Request});
        }

        long now = System.currentTimeMillis();
        int intervalTime = (int) ((now - mLastSampleTime) / 1000);
        mLastSampleTime = now;

        List gcRecords = mBuffer.drain();

        for (int i = 0; i < gcRecords.size(); i++) {
            handleObjRecord(_RequestHandler, intervalTime, (KYNIGCObjectRecord) gcRecords.get(i));
        }

        synchronized (mSummary) {
            preHandleSummarySampleUpdate(intervalTime, gcRecords);
            handleSummarySample(_RequestHandler, intervalTime, gcRecords);
            postHandleSummarySampleUpdate(intervalTime, gcRecords);
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
        }
    }


    /**
     * Folds a freshly parsed record into the summary.
     */
    protected abstract void postParseProcessing(KYNIGCObjectRecord objRecord);


    /**
     * Hands the samples of one record to the handler.
     */
    protected abstract void handleObjRecord(KYNICollectedDataHandler handler,
                                            int intervalTime,
                                            KYNIGCObjectRecord record) throws KYNSampleCollectionInterruptedException;


    /**
     * Hands the summary sample to the handler.
     */
    protected abstract void handleSummarySample(KYNICollectedDataHandler handler,
                                                int intervalTime,
                                                List aGCRecords) throws KYNSampleCollectionInterruptedException;


    /**
     * Runs before the summary is handed out. Nothing is added here; subclasses add the
     * attributes computed for the whole interval.
     */
    protected void preHandleSummarySampleUpdate(int intervalTime, List aGCRecords) {
    }


    /**
     * Runs after the summary is handed out and clears its values, so the next interval's totals
     * start from zero.
     */
    protected void postHandleSummarySampleUpdate(int intervalTime, List aGCRecords) {
        mSummary.clear();
    }


    /**
     * Records in arrival order, at most a fixed number of them.
     */
    static class CircularBuffer {
        private int mSize;
        private LinkedList mRecords = new LinkedList();


        CircularBuffer(int size) {
            mSize = size;
        }


        synchronized void put(Object record) {
            if (mRecords.size() == mSize) {
                mRecords.removeFirst();
            }
            mRecords.addLast(record);
            notifyAll();
        }


        /**
         * The oldest record, left in place, or null when there is none.
         */
        synchronized Object peek() {
            return mRecords.isEmpty() ? null : mRecords.getFirst();
        }


        /**
         * Removes and returns every record, oldest first.
         */
        synchronized List drain() {
            List records = new ArrayList(mRecords);
            mRecords.clear();
            return records;
        }


        /**
         * Removes and returns the oldest record, waiting for one if there is none.
         */
        synchronized Object take() throws InterruptedException {
            while (mRecords.isEmpty()) {
                wait();
            }
            return mRecords.removeFirst();
        }
    }


    /**
     * Reads the log every poll period (or at once when woken) and cuts the text into messages.
     * A message begins at a line that starts with no white space and holds one of the engine's
     * start tokens, and runs to the next such line; lines that start with white space, such as the
     * GC cycles inside an AF message, stay in the message they are in. Lines before the first
     * message are skipped. The last message is handed over when a read finds nothing new, that is
     * once the log is quiet; an unfinished last line waits for its end.
     */
    class Worker extends Thread {
        private boolean mWoken;
        private byte[] mReadBuffer = new byte[8192];
        private StringBuffer mText = new StringBuffer();
        private StringBuffer mMessage = new StringBuffer();


        Worker() {
            super("GC log reader");
        }


        public void run() {
            final String METHOD = "run()";

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
            }

            try {
                while (mRunning) {
                    try {
                        readLog();
                    }
                    catch (IOException ioe) {
                        if (traceLogger.isLogging(LogLevel.ERROR)) {
                            traceLogger.exception(LogLevel.ERROR, this, METHOD, ioe);
                        }
                    }

                    synchronized (this) {
                        if (!mWoken && mRunning) {
                            wait(mPollFrequency);
                        }
                        mWoken = false;
                    }
                }
            }
            catch (InterruptedException ie) {
                // The worker ends
            }

            if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
                traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
            }
        }


        /**
         * Makes the worker read the log now instead of at the end of its poll period.
         */
        synchronized void wakeUp() {
            mWoken = true;
            notifyAll();
        }


        private void readLog() throws IOException {
            String[] tokens = getParseEngine().startParseTokens();
            boolean newText = false;
            int count;

            while ((count = mInput.read(mReadBuffer)) > 0) {
                mText.append(new String(mReadBuffer, 0, count));
                newText = true;
            }

            int end;
            while ((end = mText.indexOf("\n")) >= 0) {
                String line = mText.substring(0, end + 1);
                mText.delete(0, end + 1);

                if (startsMessage(line, tokens)) {
                    handOver();
                    mMessage.append(line);
                }
                else if (mMessage.length() > 0) {
                    mMessage.append(line);
                }
            }

            if (!newText && mText.length() == 0) {
                handOver();
            }
        }


        private boolean startsMessage(String line, String[] tokens) {
            if (Character.isWhitespace(line.charAt(0))) {
                return false;
            }
            for (int i = 0; i < tokens.length; i++) {
                if (line.indexOf(tokens[i]) >= 0) {
                    return true;
                }
            }
            return false;
        }


        private void handOver() {
            if (mMessage.length() > 0) {
                handleMessage(mMessage.toString());
                mMessage.setLength(0);
            }
        }
    }

}
