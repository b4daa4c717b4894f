package com.ibm.tivoli.kyn.gccollector;

import java.text.ParseException;

/**
 * 
 * <UL>
 * <LI> Provides the AF message parse instance. </LI>
 * <LI> Returns data structures that identifie where in the
 * message we may found tokens of interest for a particular
 * message type.
 * </UL>
 *
 */
interface KYNIGCParseEngine {
    public static final String COPYRIGHT =
            "Licensed Materials - Property of IBM\n" +
            "5724-L62\n\n\n" +
            "(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, dupli" +
            "cation or\n" +
            "disclosure restricted by GSA ADP Schedule Contract w" +
            "ith IBM Corp.\n\n" +
            "@(#)74   1.2   itm.probe/src/java/com/ibm/tivoli/" +
                "kyn/gccollector/KYNIGCParseEngine.java, am_itm.probe, itcam6, " +
                "20070630_FP6 5/19/05 16:49:10\n";


    /**
     * Looks up a KYNBlockOffsets by message name. KYNIBMGCLogMessageHandler chooses one of two IBM
     * implementations from the VM version property.
     */
    KYNBlockOffsets offsets(String name);

    /**
     * @return Array of tokens that indicate start of parse
     */
    String[] startParseTokens();


    /**
     * @param message String containing message
     */
    KYNIGCObjectRecord parse(String message)
            throws ParseException;

}
