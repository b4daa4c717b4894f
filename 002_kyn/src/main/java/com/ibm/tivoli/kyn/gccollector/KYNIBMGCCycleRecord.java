package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *
 * <UL>
 * <LI> One GC cycle of the IBM verbose GC log, either inside an AF message or on its own. </LI>
 * <LI> KYNIBMGCParseEngine fills the fields; a part missing from the log stays 0. </LI>
 * </UL>
 */
class KYNIBMGCCycleRecord
        implements KYNIGCObjectRecord {

    /**
     * Sample type of a GC cycle sample.
     */
    static final int SAMPLE_TYPE = 3;

    /** Cycle number, 0 in the "<GC:" form */
    long mNumber;
    /** Start time in milliseconds, 0 when the cycle shows none */
    long mStartTime;
    long mBytesFreed;
    long mPercentFree;
    long mHeapFree;
    long mHeapSize;
    /** Milliseconds the cycle took */
    long mTimeElapsed;
    long mMarkTime;
    long mSweepTime;
    long mCompactTime;
    long mSoftRefs;
    long mWeakRefs;
    long mFinalRefs;
    long mPhantomRefs;
    long mMovedObjects;
    long mMovedBytes;
    long mReason;


    long getSoftRefs() {
        return mSoftRefs;
    }


    long getWeakRefs() {
        return mWeakRefs;
    }


    long getFinalRefs() {
        return mFinalRefs;
    }


    long getPhantomRefs() {
        return mPhantomRefs;
    }


    long getMovedObjects() {
        return mMovedObjects;
    }


    long getBytesFreed() {
        return mBytesFreed;
    }


    long getHeapSize() {
        return mHeapSize;
    }


    long getHeapfree() {
        return mHeapFree;
    }


    long getTimeElapsed() {
        return mTimeElapsed;
    }


    /**
     * One sample with every field of the cycle under tags 370 to 386 and the interval time under
     * tag 360.
     */
    public KYNSample toSample(int intervalTime) {
        KYNSample sample = new KYNSample(SAMPLE_TYPE);
        sample.put(360, intervalTime);
        sample.put(370, mNumber);
        sample.put(371, mStartTime);
        sample.put(372, mBytesFreed);
        sample.put(373, mPercentFree);
        sample.put(374, mHeapFree);
        sample.put(375, mHeapSize);
        sample.put(376, mTimeElapsed);
        sample.put(377, mMarkTime);
        sample.put(378, mSweepTime);
        sample.put(379, mCompactTime);
        sample.put(380, mSoftRefs);
        sample.put(381, mWeakRefs);
        sample.put(382, mFinalRefs);
        sample.put(383, mPhantomRefs);
        sample.put(384, mMovedObjects);
        sample.put(385, mMovedBytes);
        sample.put(386, mReason);
        return sample;
    }


    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat(KYNIIBMGCParsePatterns.TIMESTAMP_PATTERN, Locale.ENGLISH);
        return "GC(" + mNumber + ") started " + format.format(new Date(mStartTime))
                + ": freed " + mBytesFreed + " bytes, " + mPercentFree + "% free ("
                + mHeapFree + "/" + mHeapSize + "), in " + mTimeElapsed + " ms"
                + "; mark " + mMarkTime + " ms, sweep " + mSweepTime + " ms, compact " + mCompactTime + " ms"
                + "; refs soft " + mSoftRefs + ", weak " + mWeakRefs + ", final " + mFinalRefs
                + ", phantom " + mPhantomRefs
                + "; moved " + mMovedObjects + " objects, " + mMovedBytes + " bytes, reason " + mReason;
    }
}
