/*
 * Contract for a component that is initialized, reports by name which classes it rewrites, and
 * returns changed bytecode for a named class given its current bytes.
 */
package com.welnomex.bcm.bootstrap;

public interface WPSRequestInterceptorIntf {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n" +
	"\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
	"@(#)47   1.1   bcm/src/java/com/welnomex/bcm/bootstrap/WPSRequestInterceptorIntf.java, am_bcm, itcam6, 20070630_FP6 1/5/05 19:53:35\n";

	public void initialize();

	public boolean isBcmedClass(String nameOfClassToBeLoaded);
	
	public byte[] modifyClassBytes(String bcmedName, byte[] nextClassBytes);

}
