/*
 * Adapts the probe injector interface to the bootstrap's static class instrumentation. Each class
 * passed to probeClass is handed whole to BcmBootstrap.instrumentClassStatic, and the bytes it
 * returns go straight back to the injector.
 */
package com.welnomex.bcm.bootstrap;

import com.ibm.tivoli.jiti.injector.IProbeInjectorManager;

public class WSAMProbeInjectorManager implements IProbeInjectorManager{
	
	  // ***************************************
	  // Class members
	  // ***************************************
	  public static final String COPYRIGHT =
	    "Licensed Materials - Property of IBM\n" +
	    "\n" +
	    "5724-L62\n" +
	    "\n" +
	    "(C) Copyright IBM Corp. 2005 All Rights Reserved.\n" +
	    "\n" +
	    "US Government Users Restricted Rights - Use, duplication or\n" +
	    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
	    "\n" +
	    "@(#)41   1.2   ppe.probe/src/java/com/welnomex/probe/IProbeInterestedParty.java, am_ppe.probe, itcam6 4/27/05 20:08:26\n";
	
	public byte[] probeClass(String className, byte[] classBytes, ClassLoader loader) {

		// Offset 0 and the full length select the entire array, and classBytes must be non-null.
		// The loader moves to the first argument position.
		return BcmBootstrap.instrumentClassStatic( loader,className,classBytes,0,classBytes.length);
		
	}

}
