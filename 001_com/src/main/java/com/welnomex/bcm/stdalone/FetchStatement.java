/*
 * Holds an ordered list of Instruction objects with a display name for a parameter. Callers fill
 * the public instruction Vector, then call prepare() to copy it into the _instruction array and
 * prepare each entry, and then read that array through getinstruction().
 */
package com.welnomex.bcm.stdalone;

import java.util.Vector;

public class FetchStatement {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)85   1.4   bcm/src/java/com/welnomex/bcm/stdalone/FetchStatement.java, am_bcm, itcam6, 20060328161513 2/16/05 23:24:04\n";

  public Vector instruction = new Vector();

  public String paramDisplayName;

  public Instruction _instruction[];

  /**
   * Names the element type that prepare() expects in the instruction Vector.
   */
  public String getinstructionClassName() {
      return "com.welnomex.bcm.stdalone.Instruction";
  }

  public void prepare() throws Exception {
      // Any element that is not an Instruction makes toArray throw ArrayStoreException; adding to
      // the Vector later leaves the array stale until prepare() runs again.
      _instruction = (Instruction[]) instruction.toArray(new Instruction[0]);

    for (int i=0; i<_instruction.length; ++i  ){
	    _instruction[i].prepare();
    }

	
  }

  public Instruction[] getinstruction() {
	    return _instruction;
  }

  public String getparamDisplayName() {
	    // Trims on every call, and throws NullPointerException if no name was set.
	    return paramDisplayName.trim();
  }



  /**
  * This method turns the FetchStatement object into a string.
  *
  * @return statement information as a string.
  **/
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Fetchstatement[");
      buffer.append("instruction sequence = ").append(instruction);
      buffer.append(", paramDisplayName = ").append(paramDisplayName);
    buffer.append("]");

    return buffer.toString();
  }

}
