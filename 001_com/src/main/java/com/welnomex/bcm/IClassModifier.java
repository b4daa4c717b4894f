package com.welnomex.bcm;

import com.ibm.toad.cfparse.ClassFile;

/**
 * Interface for converting a class.
 */
public interface IClassModifier {

  /**
   * Copyright info.
   */
  public static final String COPYRIGHT =
    "Licensed Materials - Property of Example Corp\n\n"
      + "\n(C) Copyright Example Corp. 2005 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by "
      + "GSA ADP Schedule Contract with Example Corp.\n\n@(#)03   1.4   bcm/src/java/"
      + "com/welnomex/bcm/IClassModifier.java, am_bcm, itcam6 1/5/05 19:54:54\n";

  /**
   * Updates the requested class.
   */
  public ClassFile modify(ClassFile in, BcmRequestInfoMap map);
}
