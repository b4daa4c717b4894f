package com.ibm.tivoli.kyn.gccollector;

/**
 * <UL>
 * <LI> Common base of the GC log message handlers. </LI>
 * <LI> Subclasses supply the parse engine through getParseEngine(). </LI>
 * </UL>
 */
abstract class KYNGCLogMessageHandlerImpl
        implements KYNIGCLogMessageHandler {


    /**
     * Whole kilobytes in the given number of bytes, cut towards zero, so a negative delta of
     * bytes gives a negative number of kilobytes.
     */
    static long getKB(long bytes) {
        return bytes / 1024;
    }


    /**
     * The engine that getParseEngine() chooses.
     */
    public KYNIGCParseEngine parseEngine() {
        return getParseEngine();
    }


    /**
     * @return the KYNIGCParseEngine that fits the log being read
     */
    protected abstract KYNIGCParseEngine getParseEngine();

}
