/*
 * Callback contract for reporting the load and the unload of an instrumented class: each method
 * takes the class record and an argument array and returns a boolean result.
 */
package com.welnomex.bcm.bootstrap;

public interface BcmEventWriter
{
   public static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor\n\n"
      + "\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights"
      + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract"
      + " with Example Vendor.\n\n@(#)13   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/BcmEventWriter.java, am_bcm, itcam6, 20060629093032 12/10/04 18:30:21\n";


   public boolean writeClassLoadEvent(InstrumentedClass instrumentedClass,
                                      Object[] args);

   public boolean writeClassUnloadEvent(InstrumentedClass instrumentedClass,
                                        Object[] args);

}
