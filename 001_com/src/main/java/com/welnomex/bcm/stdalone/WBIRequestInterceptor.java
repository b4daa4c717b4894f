/*
 * Tells the instrumentation layer the server's identity and which classes to instrument.
 * initialize() copies the class names registered in BcmRequestInfoMap into classesToLoad, and
 * isBcmedClass matches against that copy, so names registered later are not seen and, before
 * initialize() runs, every class is rejected. Node, server and platform names come from system
 * properties with fixed fallbacks.
 */
package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.AppServerInfo;
import com.welnomex.bcm.BcmRequestInfoMap;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

/**
 * WBI concrete implementation of the
 * AppServerInfo interface.
 */
public class WBIRequestInterceptor implements AppServerInfo {

	public static final String COPYRIGHT =
	"Licensed Materials - Property of IBM\n\n" +
	"\n(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
	"\n@(#)94   1.4   bcm/src/java/com/welnomex/bcm/stdalone/WBIRequestInterceptor.java, am_bcm, itcam6, 20060328161513 6/20/05 23:18:04\n";

	/**
	 * Stays null until initialize() runs; the loop in isBcmedClass treats null as an empty list.
	 */
	private String[] classesToLoad;

	public void initialize() {
		//Run BCM for all classes registered in the request info map
		classesToLoad = BcmRequestInfoMap.getInstance().getRegisteredClassNames();
	}

	public String getNodeName() { 
		// An unset property yields the four-letter text "NULL", not a null reference.
		return System.getProperty("broker.name","NULL"); 
	}

	public String getServerName() { 
		return System.getProperty("connector.name","NULL"); 
	}

	public String getPlatform() {
		return System.getProperty("appserver.platform","wbi");
	}

	//
	// Returns true if the class is one of the registered classes.
	//
	public boolean isBcmedClass(String className) {
		final String METHOD = "isBcmedClass(String className)";

		// Every queried class is logged at INFO, whether or not it matches.
		IBCMLogConstants.MSG_LOGGER.message((LogLevel.INFO),this,METHOD,
				"BCM_MAIN_WBIREQUESTINTERCEPTOR_LOAD_CLASS_MESSAGE",className);

		// Exact, case-sensitive linear search; with three registered names, an unlisted class
		// costs three comparisons and returns false.
		for (int i = 0; classesToLoad != null && i < classesToLoad.length; i++)
			if (className.equals(classesToLoad[i])) {
				IBCMLogConstants.MSG_LOGGER.message((LogLevel.INFO),this,METHOD,
						"BCM_MAIN_WBIREQUESTINTERCEPTOR_BCMED_MESSAGE",className);
				return true;
			}

		return false;
	}
}
