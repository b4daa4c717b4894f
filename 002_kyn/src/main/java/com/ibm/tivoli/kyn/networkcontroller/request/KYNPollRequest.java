/*
 * Poll request that asks for monitoring data of one or more categories. The poll type flags
 * declared here give one bit per category, and HeapRelated, All and Profiler_Data are ready-made
 * combinations of them. getType reads the request's type from tag 1 as a long, and further getters
 * read the thread id, object key and class name from their own tags. Instances are decoded from a
 * KYNEncodedDataInputStream by build, since no constructor here sets any value. getRequestType
 * reports 2, and responseRequired returns false.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNEncodedDataInputStream;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNIDataKeys;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNTransportableData;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.IOException;

/**
 *
 * KYNPollRequest.java
 *
 *
 * This class allows the user to poll data. The Type is which
 * type of poll you are coming in on. The ThreadID indicates which
 * thread to inspect for data.
 */
public class KYNPollRequest extends KYNRequest implements KYNIDataKeys {
	
	/**
	 * <b>COPYRIGHT</b>
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" +
		"5724-L62\n" +
		"\n\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - " +
		"Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)70   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNPollRequest.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:32\n";

	/**
	 * Trace Logger
	 */
	public static final String TRACE_LOGGER = "CYN.trc.kyn.networkcontroller.request.KYNPollRequest";
	/**
	 * Shared trace logger; each method checks isLogging before tracing entry or exit.
	 */
	private static final IExtendedLogger traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);


	/**
	 * Default trace logging level for method entry/exit
	 */
	private static final LogLevel defaultMethodTraceLogLevel = LogLevel.DEBUG_MIN;

	// poll type flags
	public static final long AppServer			= 0x00000001;
	/**
	 * Like AppServer above, each flag occupies exactly one bit, from bit 0 up to bit 24 for
	 * HeapRefDetail and bit 25 for Messages, so flags combine without overlap.
	 */
	public static final long Container		= 0x00000002;
	public static final long Transaction	= 0x00000004;
	public static final long ObjectPool		= 0x00000008;
	public static final long EJB				= 0x00000010;
	public static final long EJBMethod		= 0x00000020;
	public static final long DBConnection		= 0x00000040;
	public static final long Application	= 0x00000080;
	public static final long Servlet			= 0x00000100;
	public static final long Thread			= 0x00000200;
	public static final long Method			= 0x00000400;
	public static final long Contention	= 0x00000800;
	public static final long Heap				= 0x00001000;
	public static final long GC					= 0x00002000;
	public static final long LogEvent			= 0x00004000;
	public static final long Heap_Alloc		= 0x00008000;
	public static final long Ping_AppSrv		= 0x00010000;
	public static final long Set_IL			= 0x00020000;
	public static final long ProfErr			= 0x00040000;
	public static final long ProfRscUtil	= 0x00080000;
	public static final long Workload		= 0x00100000;
	public static final long Conf_Setup	= 0x00200000;
	public static final long HeapSummary	= 0x00400000;
	public static final long HeapDetail	= 0x00800000;
	public static final long HeapRefDetail= 0x01000000;

	/**
	 * Adding works like OR here only because the three bits are disjoint: 0x01000000 + 0x00800000
	 * + 0x00400000 = 0x01C00000. Adding a flag that is already included would instead carry into
	 * another bit.
	 */
	public static final long HeapRelated	= HeapRefDetail + HeapDetail + HeapSummary;
	public static final long Messages		= 0x02000000;
	/**
	 * 0x03FFFFFF sets bits 0 through 25, which are exactly the 26 flags from AppServer to
	 * Messages. Profiler_Data below also sums disjoint bits: 0x200 + 0x400 + 0x800 + 0x1000 +
	 * 0x2000 + 0x40000 + 0x80000 = 0x000C3E00.
	 */
	public static final long All				= 0x03FFFFFF;
	
	// profiler data flags
	public static final long Profiler_Data		= Thread + Method + Contention + Heap + GC + ProfErr + ProfRscUtil;

	/**
	 * Returned as the full long, unlike the int getters, so flag values up to All are kept intact.
	 */
	public long getType() {
		return getNumericValue( 1 );
	}
	
	/**
	 * Tag 2, narrowed to int; it names the thread whose data the poll inspects.
	 */
	public int getThreadId() {
		return (int)getNumericValue( 2 );
	}

	//for KYNRequest
	public int getRequestType() {
		// Code 2 marks a poll, where KYNPingRequest uses 1.
		return 2;
	}
	

	/**
	 * Holds no values until buildData runs, and build is the path here that fills it.
	 */
	public KYNPollRequest() {
		final String METHOD = "KYNPollRequest()";
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD);
		}
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
		}
	}

	/**
	 * Decodes a poll from the stream into a fresh instance and returns it typed as
	 * KYNTransportableData. An IOException while reading propagates and nothing is returned.
	 */
	public static KYNTransportableData build(KYNEncodedDataInputStream _InputStream) throws IOException {
		final String METHOD = "build( KYNEncodedDataInputStream _InputStream)";
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, KYNPollRequest.class, METHOD);
		}
		KYNPollRequest Data = new KYNPollRequest();

		Data.buildData(_InputStream);
		
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, KYNPollRequest.class, METHOD, Data);
		}
		return Data;
	}

	/**
	 * Tag 1005, kept as a long without narrowing.
	 */
	public long getObjectKey() {
		return getNumericValue(1005);
	}

	/**
	 * Tag 10, read as a string value.
	 */
	public String getClassName() {
		return getStringValue(10);
	}

	/**
	 * Answers false, marking a poll as a request that needs no response. KYNPingRequest does not
	 * override this method and keeps whatever KYNRequest returns.
	 */
	public boolean responseRequired() {
		return false;
	}

}
