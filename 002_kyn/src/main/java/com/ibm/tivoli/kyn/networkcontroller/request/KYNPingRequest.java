/*
 * Ping request carrying a server's identity and startup data, with every value stored under a
 * numeric tag. The full constructor writes the port, process id, address space details, startup
 * and httpd configuration strings, working directory and build levels, and the getters read values
 * back by the same tags. On the receiving side, build decodes an instance from a
 * KYNEncodedDataInputStream through the no-arg constructor and buildData. getRequestType reports 1
 * to mark the message as a ping.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNEncodedDataInputStream;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNTransportableData;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.IOException;

/**
  *
  *KYNPingRequest.java
  *
  * Ping request carrying the identity and startup data of a server.
  *
  *
  */
public class KYNPingRequest extends KYNRequest {
	/**
	 * <b>COPYRIGHT</b>
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-L62\n"
			+ "\n\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + "US Government Users Restricted Rights - "
			+ "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"
			+ "@(#)69   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNPingRequest.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:31\n";

	/**
	 * Trace Logger
	 */
	public static final String TRACE_LOGGER = "CYN.trc.kyn.networkcontroller.request.KYNPingRequest";
	/**
	 * Shared by all instances. Every method checks isLogging first, so entry and exit tracing, and
	 * the argument arrays built for it, are skipped when DEBUG_MIN is off.
	 */
	private static final IExtendedLogger traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);

	/**
	 * Default trace logging level for method entry/exit
	 */
	private static final LogLevel defaultMethodTraceLogLevel = LogLevel.DEBUG_MIN;

	public static final int DISTRIBUTED_ENVIRONMENT_MODE = 1;
	public static final int MVS_PLUGIN_MODE = 2;
	public static final int MVS_WAS_NATIVE_MODE = 3;
	public static final int MVS_WAS5_MODE = 4;
	
	public static final int PING_TYPE_FULL = 1;
	public static final int PING_TYPE_MININUM = 2;
	public static final int PING_SOURCE_WORKLOAD_ANALYSIS = 1;
	public static final int PING_SOURCE_REMOTE_PMI_CLIENT = 2;
	
	/**
	 * Leaves every tag unset; build uses this constructor before filling the object from a stream.
	 */
	public KYNPingRequest() {
		final String METHOD = "KYNPingRequest()";
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
		}
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
		}
	}

	/**
	 * The stored numeric value is cast to int, so anything outside the int range would lose its
	 * high bits. Tag 4 is the same tag the full constructor writes _ProcessId to.
	 */
	public int getProcessId() {
		return (int) getNumericValue(4);
	}
	
	public int getASID() {
		return (int) getNumericValue(22);
	}
	
	public String getAddressSpaceName(){
		return getStringValue(26);
	}
	
	public String getAddressSpaceStartSTCK() {
		return getStringValue(29);
	}

	/**
	 * Fixed code that tells a ping apart from other request kinds; KYNPollRequest returns 2.
	 */
	public int getRequestType() {
		return 1;
	}

	/**
	 * Each argument is written under its own tag, and the getters read a tag back with the
	 * accessor that matches its type. For example, _ASID goes to tag 22 and comes back through
	 * getASID.
	 */
	public KYNPingRequest(int _PortNumber, int _ProcessId, int _ASID, String _StartupParms, String _HttpConf,
		String _AddressSpaceName, String _AddressSpaceStartSTCK, String _WorkingDirectory, int _WABuildLevel,
			int _NativeBuildLevel){
		final String METHOD = "KYNPingRequest(int _PortNumber, int _ProcessId, int _ASID, String _StartupParms, String _HttpConf, String _AddressSpaceName, String _AddressSpaceStartSTCK, String _WorkingDirectory, int _WABuildLevel, int _NativeBuildLevel)";
		// The guard avoids boxing ten arguments into Integer objects and an array when tracing is
		// off.
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, new Object[] { 
				new Integer(_PortNumber),
				new Integer(_ProcessId),
				new Integer(_ASID),
				_StartupParms,
				_HttpConf,
				_AddressSpaceName,
				_AddressSpaceStartSTCK,
				_WorkingDirectory,
				new Integer(_WABuildLevel),
				new Integer(_NativeBuildLevel) });			
		}
		
		// tag numbers of the ping request fields
		setValue(3, _PortNumber);
		setValue(4, _ProcessId);
		setValue(22, _ASID);
		// Tags 655 and 657 hold the platform startup parameters and the httpd configuration that
		// getPlatformSpecificStartupParms and getHttpdConfParms return.
		setValue(655, _StartupParms);
		setValue(657, _HttpConf);
		setValue(26, _AddressSpaceName);
		setValue(29, _AddressSpaceStartSTCK);
		setValue(31, _WorkingDirectory);
		setValue(25, _WABuildLevel);
		setValue(24, _NativeBuildLevel);
		
		
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
		}		
	}
	
	/**
	 * Static factory that decodes a ping from the wire: a blank instance is created and buildData
	 * reads its tag values from the stream. An IOException from reading propagates before the
	 * return, so no partly built object is handed back.
	 */
	public static KYNTransportableData build(KYNEncodedDataInputStream _InputStream) throws IOException {
		final String METHOD = "build( KYNEncodedDataInputStream _InputStream)";
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, KYNPingRequest.class, METHOD, _InputStream);
		}
				
		KYNPingRequest Data = new KYNPingRequest();

		Data.buildData(_InputStream);

		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, KYNPingRequest.class, METHOD, Data);
		}		
		return Data;
	}
	
	public String getHttpdConfParms() {
		return getStringValue(657);		
	}

	public String getPlatformSpecificStartupParms() {
		return getStringValue(655);		
	}

	public int getPortNumber() {
		return (int) getNumericValue(3);
	}

	/**
	 * Neither constructor here writes tag 27, so the server mode has to arrive through buildData
	 * in build or through a later setValue call.
	 */
	public int getServerMode() {
		return (int) getNumericValue(27);
	}
	
	/**
	 * Tag 850 is likewise never written by these constructors.
	 */
	public String getServerIdentity() {
		return getStringValue(850);
	}
    
    /**
     * Reads tag 25, where the full constructor stores _WABuildLevel.
     */
    public int getWABuildLevel() {
        return (int) getNumericValue(25);
    }
}
