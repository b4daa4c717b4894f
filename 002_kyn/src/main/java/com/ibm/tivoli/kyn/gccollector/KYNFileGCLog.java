package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A GC log read from a file. It is read from its start; as the file is read on, each read after
 * the end returns what was written to it since.
 */
class KYNFileGCLog
        implements KYNIGCLogInputStream {
    public static final String TRACE_LOGGER =
            "CYN.trc.kyn.gccollector.KYNFileGCLog";

    private static final IExtendedLogger
            traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);


    private static final LogLevel defaultMethodTraceLogLevel =
            LogLevel.DEBUG_MIN;

    private String mFileName;
    private RandomAccessFile mFile;


    KYNFileGCLog(String fileName) {
        mFileName = fileName;
    }


    /**
     * Opens the file for reading at its start.
     *
     * @return false when there is no such file
     */
    public boolean connect() throws IOException {
        final String METHOD = "connect()";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, mFileName);
        }

        File file = new File(mFileName);
        if (file.isFile()) {
            mFile = new RandomAccessFile(file, "r");
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD, mFile != null);
        }
        return mFile != null;
    }


    public int read() throws IOException {
        return mFile.read();
    }


    public int read(byte[] buffer) throws IOException {
        return mFile.read(buffer);
    }


    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mFile.read(buffer, offset, length);
    }


    public void close() throws IOException {
        mFile.close();
        mFile = null;
    }


    /**
     * Skips at most to the end of the file.
     */
    public long skip(long count) throws IOException {
        long start = mFile.getFilePointer();
        long end = Math.min(start + count, mFile.length());
        mFile.seek(end);
        return end - start;
    }


    public long length() throws IOException {
        return mFile.length();
    }


    public void seek(long position) throws IOException {
        mFile.seek(position);
    }


    public long offset() throws IOException {
        return mFile.getFilePointer();
    }


    public boolean seekSupported() {
        return true;
    }


    public boolean isConnected() {
        return mFile != null;
    }

}
