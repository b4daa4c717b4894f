package j4demo;

import com.welnomex.bcm.stdalone.CustomInstrumenter;

/**
 * The user XML's customInstrumenter: says what it was given and changes nothing.
 */
public class Marker implements CustomInstrumenter {
    public byte[] performCustomInstrumentation(byte[] classfileBuffer) {
        System.err.println("report: custom instrumenter got " + classfileBuffer.length + " bytes");
        return null;
    }
}
