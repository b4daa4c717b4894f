/*
 * Wraps one method argument type string, held in a public field, and returns it unchanged from
 * both its getter and toString(), with no trimming or checking.
 */
package com.welnomex.bcm.stdalone;

public class MethodArgumentType {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)88   1.3   bcm/src/java/com/welnomex/bcm/stdalone/MethodArgumentType.java, am_bcm, itcam6, 20060328161513 12/30/04 09:08:01\n";

  public String methodArgumentType;


  public String getmethodArgumentType (){
	  return methodArgumentType;
  }

  /**
   * Returns null when the field was never set.
   */
  public String toString() {
    
    return methodArgumentType;
  }

}
