package com.welnomex.bcm.weblogic;

import com.welnomex.bcm.bootstrap.BcmAnchorIntf;
import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * Pre-processor for class file bytes used by WebLogic to load classes. Hands each class
 * image to the BCM anchor for instrumentation.
 */
public class BcmPreProcessor implements ClassPreProcessor {
	private BcmAnchorIntf theBcmAnchor;

	public static final String COPYRIGHT = 
	"Licensed Materials - Property of Sample Vendor\n\n" +
	"\n" +
	"(C) Copyright Sample Vendor Inc. 2005 All Rights Reserved.\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n" + 
	"@(#)08   1.7   bcm/src/java/com/welnomex/bcm/weblogic/BcmPreProcessor.java, am_bcm, itcam6, 20060328161513 6/20/05 23:18:05\n";	
	

/**
 * Default no-args constructor.
 */
public BcmPreProcessor() {
	super();
	final String METHOD = "BcmPreProcessor()";

	// The anchor is fetched once, here. Every later preProcess call uses this same instance.
	this.theBcmAnchor = BcmBootstrap.getBcmBootstrap().getBcmAnchor();

	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		"BCM_MAIN_BCMPREPROCESSOR_INIT_MESSAGE");

	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		"BCM_MAIN_BCMPREPROCESSOR_INIT_DONE_MESSAGE");

	return;
    }

/**
 * Initializes this preprocessor.
 */
public void initialize(Hashtable ht)
   {
	// The entries in ht are never read; this method only logs.
	final String METHOD = "initialize( Hashtable hashtable  )";

	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		"BCM_MAIN_BCMPREPROCESSOR_INITIALIZED_MESSAGE");
	
     return;
   } 	

/**
 * Implements the ClassPreProcessor interface method.
 * 
 * @param className -- Name of class to be loaded.
 * @param classBytes -- Array of bytes representing the class image to be loaded.
 * @return the instrumented class image, or the original bytes if none was produced
 */
public byte[] preProcess(String className, byte[] classBytes) {
	// The whole image is passed, from offset 0 for classBytes.length bytes, so the anchor sees
	// every byte of the class.
	byte[] newClassFileImage = this.theBcmAnchor.instrumentClass(className, classBytes, (byte)2, 0,
		classBytes.length);	
	
	// A null result means the anchor produced no new image. Returning the input bytes loads the
	// class unchanged, so WebLogic never receives null.
	if( newClassFileImage != null)
	 return( newClassFileImage );
	else
	 return classBytes;
    }
}
