/*
 * Lazily created singleton that passes message-queue and JMS request hooks on to one registered
 * WMQRuntimeIntf implementation. Each static before/after method reads the static proxy field and
 * does nothing while it is null, so instrumented code may call the hooks before any implementation
 * is registered. Registration goes through an instance method, so a registrar first obtains the
 * singleton. A later registration replaces the earlier one, and registering null turns every hook
 * back into a no-op. isWMQClass matches exact names against a fixed list, and
 * shouldRegisterWMQProxy is a flag this class only stores for callers.
 */
package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.util.Map;

public class WMQRuntimeBootstrap {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n" +
		"(C) Copyright Example Vendor 2006 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
		"@(#)10 1.1 bcm/src/java/com/welnomex/bcm/bootstrap/WMQRuntimeBootstrap.java, am, itcam6, 20070630_FP6 2/26/07 12:33:09\n\n";
	public static final String TRACE_COMPONENT="CYN.trc.bcm.bootstrap.WMQRuntimeBootstrap";
	public static final ITraceLogger TRC_LOGGER=ProxyLogger.getTraceLogger(TRACE_COMPONENT);
	
	private static WMQRuntimeBootstrap theOneAndOnly=null;
	/**
	 * Static and shared by every hook method; while it is null the hooks return at once.
	 */
	private static WMQRuntimeIntf wmqRuntimeProxyObject = null;
	
	private WMQRuntimeBootstrap() {
		final String METHOD="WMQRuntimeBootstrap()";
		if(TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			TRC_LOGGER.entry(LogLevel.DEBUG_MIN, WMQRuntimeBootstrap.class, METHOD);
		}
		
		// Logged once per instance, and the synchronized getter builds only one instance.
		TRC_LOGGER.log(LogLevel.INFO, WMQRuntimeBootstrap.class, METHOD);
		 
		if(TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)){
			TRC_LOGGER.exit(LogLevel.DEBUG_MIN, WMQRuntimeBootstrap.class, METHOD);
		}
	}
	
	/**
	 * The lock keeps concurrent first calls from each building an instance.
	 */
	public static synchronized WMQRuntimeBootstrap getWMQRuntimeBootstrap(){
		if (theOneAndOnly==null) theOneAndOnly=new WMQRuntimeBootstrap();
		return theOneAndOnly;
	}
	
	public void registerWMQRuntimeIntfImpl(WMQRuntimeIntf probeWMQRuntime){
		final String METHOD="registerWMQRuntimeIntfImpl(WMQRuntimeIntf probeWMQRuntime)";
		if(TRC_LOGGER.isLogging(LogLevel.INFO)){
			TRC_LOGGER.entry(LogLevel.INFO, this, METHOD);
		}
		// Overwrites any earlier implementation without checking it.
		wmqRuntimeProxyObject = probeWMQRuntime;
		if(TRC_LOGGER.isLogging(LogLevel.INFO)){
			TRC_LOGGER.exit(LogLevel.INFO, this, METHOD);
		}
	}
	
	/**
	 * This class never reads the flag itself; callers set and query it.
	 */
	private boolean shouldRegisterWMQProxy=false;
	
	public boolean getShouldRegisterWMQProxy() {
		return shouldRegisterWMQProxy;
	}
	
	public void setShouldRegisterWMQProxy(boolean _shouldRegisterWMQProxy) {
		this.shouldRegisterWMQProxy = _shouldRegisterWMQProxy;
	}
	
	/**
	 * Matched as exact, case-sensitive, fully qualified names; prefixes, subclasses and nested
	 * classes do not match.
	 */
	private String instrumentedWMQClasses[] = {
			"com.ibm.mq.MQSESSIONClient",
			"com.ibm.mq.MQQueue",
			"com.ibm.mq.MQQueueManager",
			"com.ibm.mq.MQManagedConnectionJ11",
			"com.ibm.mq.server.MQSESSION",
			"com.ibm.ejs.jms.JMSMessageConsumerHandle",
			"com.ibm.ejs.jms.JMSQueueReceiverHandle",
			"com.ibm.ejs.jms.JMSQueueSessionHandle",
			"com.ibm.ejs.jms.JMSQueueSenderHandle",
			"com.ibm.ejs.jms.JMSQueueBrowserHandle",
			"com.ibm.ejs.jms.JMSTopicSubscriberHandle",
			"com.ibm.ejs.jms.JMSTopicSessionHandle",
			"com.ibm.ejs.jms.JMSTopicPublisherHandle"
	};

	/**
	 * Null or empty names return false at once. Otherwise the method scans the 13 entries and
	 * stops at the first exact match.
	 */
	public boolean isWMQClass(String className) {
		// if the given class name is one MQ/JMS class, return true
		// otherwise return false
	
		if ((className==null)||(className.length()==0)) return false;
		boolean bTest=false;
		for(int i=0; i<instrumentedWMQClasses.length; i++){
			if (instrumentedWMQClasses[i].equals(className)){
				bTest=true;
				break;
			}
		}
		return bTest;
	}
	
	/**
	 * The map-based variant; the matching afterMQRequest also receives the startTime supplied by
	 * the caller.
	 */
	public static void beforeMQRequest(String className, String methodName, Map mgrMap) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeMQRequest(className, methodName, mgrMap);
		}
	}

	public static void afterMQRequest(String className, String methodName, long startTime, Map mgrMap) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.afterMQRequest(className, methodName, startTime, mgrMap);
		}
	}

	/**
	 * The variant with queue, object and options arguments; it pairs with the afterMQRequest that
	 * takes the same arguments plus startTime.
	 */
	public static void beforeMQRequest(String className, String methodName, 
			Object mqQueue, Object mqObject, Object msgoptions, String qname, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeMQRequest(className, methodName, mqQueue, mqObject, msgoptions, qname, qmgr);
		}
	}

	public static void afterMQRequest(String className, String methodName, long startTime, 
			Object mqQueue, Object mqObject, Object msgoptions, String qname, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.afterMQRequest(className, methodName, startTime, mqQueue, mqObject, msgoptions, qname, qmgr);
		}
	}

	/**
	 * The same as the variant above but without the options argument.
	 */
	public static void beforeMQRequest(String className, String methodName, 
			Object mqQueue, Object mqObject, String qname, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeMQRequest(className, methodName, mqQueue, mqObject, qname, qmgr);
		}
	}

	public static void afterMQRequest(String className, String methodName, long startTime, 
			Object mqQueue, Object mqObject, String qname, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.afterMQRequest(className, methodName, startTime, mqQueue, mqObject, qname, qmgr);
		}
	}

	/**
	 * The variant that carries only the queue-manager string.
	 */
	public static void beforeMQRequest(String className, String methodName, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeMQRequest(className, methodName, qmgr);
		}
	}

	public static void afterMQRequest(String className, String methodName, long startTime, String qmgr) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.afterMQRequest(className, methodName, startTime, qmgr);
		}
	}

	/**
	 * JMS hooks have two before shapes, one taking maps and one taking a destination object, but
	 * only one after shape.
	 */
	public static void beforeJMSRequest(String className, String methodName, Object jmsObject, Map qMap, Map connMap) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeJMSRequest(className, methodName, jmsObject, qMap, connMap);
		}
	}

	public static void beforeJMSRequest(String className, String methodName, Object jmsObject, Object destination, Map connMap) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.beforeJMSRequest(className, methodName, jmsObject, destination, connMap);
		}
	}

	/**
	 * Receives only the class and method names, with no timing or request objects.
	 */
	public static void afterJMSRequest(String className, String methodName) {
		if (wmqRuntimeProxyObject!=null) {
			wmqRuntimeProxyObject.afterJMSRequest(className, methodName);
		}
	}

}
