/*
 * Holds an ordered sequence of Instruction objects. prepare() copies the public instruction Vector
 * into the _instruction array and prepares each element, and getinstruction() returns that array.
 */
package com.welnomex.bcm.stdalone;

import java.util.Vector;

public class ModifyStatement {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)90   1.3   bcm/src/java/com/welnomex/bcm/stdalone/ModifyStatement.java, am_bcm, itcam6, 20060328161513 12/30/04 09:08:03\n";

  public Vector instruction = new Vector();

  public Instruction _instruction[];

  public String getinstructionClassName() {
      return "com.welnomex.bcm.stdalone.Instruction";
  }

  public void prepare() throws Exception {

	_instruction = (Instruction[]) instruction.toArray(new Instruction[0]);

        for (int i=0; i<_instruction.length; ++i  ){
		_instruction[i].prepare();
	}

	
  }

  /**
   * Returns null until prepare() has run.
   */
  public Instruction[] getinstruction() {
	    return _instruction;
  }
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Modifystatement[");
    // Prints the Vector through its own toString, so each element appears as
    // Instruction.toString() renders it.
    buffer.append("instruction sequence = ").append(instruction);
      buffer.append("]");

    return buffer.toString();
  }

}
