/*
 * Declares the hook for custom instrumentation: an implementation receives a class file's contents
 * as a byte array and returns a byte array as its result.
 */
package com.welnomex.bcm.stdalone;

public interface CustomInstrumenter {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)33   1.2   bcm/src/java/com/welnomex/bcm/stdalone/CustomInstrumenter.java, am_bcm, itcam6, 20060328161513 12/10/04 18:30:57\n";

    public byte[] performCustomInstrumentation(byte[] classfileBuffer);

}
