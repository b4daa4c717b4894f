/*
 * Declares a class that holds only a license-notice string constant, with no other fields or
 * methods.
 */
package com.welnomex.bcm;

public class BcmUserClassesMap 
{
    public static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo\n\n\n(C) Copyright ExampleCo 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ExampleCo.\n\n@(#)11   1.3   bcm/src/java/com/welnomex/bcm/BcmUserClassesMap.java, am_bcm, itcam6, 20060328161513 12/30/04 09:07:46\n";

}
