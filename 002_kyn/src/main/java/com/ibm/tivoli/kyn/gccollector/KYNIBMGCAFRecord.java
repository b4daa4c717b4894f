package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;

/**
 *
 * <UL>
 * <LI> One allocation failure (AF) message of the IBM verbose GC log with the GC cycles it
 * holds. </LI>
 * <LI> KYNIBMGCParseEngine fills the fields; a part missing from the log stays 0. </LI>
 * </UL>
 */
class KYNIBMGCAFRecord
        implements KYNIGCObjectRecord {

    /**
     * Sample type of an AF sample.
     */
    static final int SAMPLE_TYPE = 2;

    long mNumber;
    long mNeedBytes;
    long mTimeSinceLastAF;
    long mActionCode;
    /** Bytes the heap grew by; negative when it shrank */
    long mHeapChange;
    /** Heap size after the change */
    long mNewHeapSize;
    boolean mOutOfHeapSpace;
    /** Milliseconds the AF took */
    long mCompletedIn;
    KYNIBMGCCycleRecord[] mGCCycles = new KYNIBMGCCycleRecord[0];


    /**
     * The GC cycles in log order; an empty array when the AF ran none.
     */
    KYNIBMGCCycleRecord[] getGCCycles() {
        return mGCCycles;
    }


    /**
     * One sample with the AF fields under tags 361 to 369 (367 is 1 when the heap ran totally
     * out of space) and the interval time under tag 360. The cycles give their own samples.
     */
    public KYNSample toSample(int intervalTime) {
        KYNSample sample = new KYNSample(SAMPLE_TYPE);
        sample.put(360, intervalTime);
        sample.put(361, mNumber);
        sample.put(362, mNeedBytes);
        sample.put(363, mTimeSinceLastAF);
        sample.put(364, mActionCode);
        sample.put(365, mHeapChange);
        sample.put(366, mNewHeapSize);
        sample.put(367, mOutOfHeapSpace ? 1 : 0);
        sample.put(368, mCompletedIn);
        sample.put(369, mGCCycles.length);
        return sample;
    }


    public String toString() {
        StringBuffer text = new StringBuffer("AF[" + mNumber + "]: need " + mNeedBytes + " bytes, "
                + mTimeSinceLastAF + " ms since last AF, action " + mActionCode
                + ", heap changed by " + mHeapChange + " to " + mNewHeapSize + " bytes"
                + (mOutOfHeapSpace ? ", totally out of heap space" : "")
                + ", completed in " + mCompletedIn + " ms");
        for (int i = 0; i < mGCCycles.length; i++) {
            text.append("\n  ").append(mGCCycles[i]);
        }
        return text.toString();
    }
}
