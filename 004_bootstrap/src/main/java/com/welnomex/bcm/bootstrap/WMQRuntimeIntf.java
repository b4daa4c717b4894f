/*
 * Callback contract that WMQRuntimeBootstrap forwards instrumented message-queue and JMS calls to.
 * The methods come in before/after pairs for each argument shape, and each after variant adds the
 * startTime its caller supplies.
 */
package com.welnomex.bcm.bootstrap;

import java.util.Map;

public interface WMQRuntimeIntf {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n" +
		"(C) Copyright Example Vendor 2006 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
		"@(#)11 1.1 bcm/src/java/com/welnomex/bcm/bootstrap/WMQRuntimeIntf.java, am, itcam6, 20070630_FP6 2/26/07 12:33:10\n\n";
	
	/**
	 * The four MQ pairs differ only in which objects are passed: a map, queue/object/options,
	 * queue/object, or just the queue-manager name.
	 */
	public void beforeMQRequest(String className, String methodName, Map mgrMap);
	public void afterMQRequest(String className, String methodName, long startTime, Map mgrMap);
	public void beforeMQRequest(String className, String methodName, Object mqQueue, Object mqObject, Object msgoptions, String qname, String qmgr);
	public void afterMQRequest(String className, String methodName, long startTime, Object mqQueue, Object mqObject, Object msgoptions, String qname, String qmgr);
	public void beforeMQRequest(String className, String methodName, Object mqQueue, Object mqObject, String qname, String qmgr);
	public void afterMQRequest(String className, String methodName, long startTime, Object mqQueue, Object mqObject, String qname, String qmgr);
	public void beforeMQRequest(String className, String methodName, String qmgr);
	public void afterMQRequest(String className, String methodName, long startTime, String qmgr);
	
	/**
	 * The JMS before hooks take maps or a destination object, while the single after hook gets
	 * only the class and method names.
	 */
	public void beforeJMSRequest(String className, String methodName, Object jmsObject, Map qMap, Map connMap);
	public void beforeJMSRequest(String className, String methodName, Object jmsObject, Object destination, Map connMap);
	public void afterJMSRequest(String className, String methodName);
	
}
