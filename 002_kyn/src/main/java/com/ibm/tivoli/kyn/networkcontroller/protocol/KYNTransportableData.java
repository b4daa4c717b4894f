package com.ibm.tivoli.kyn.networkcontroller.protocol;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * KYNTransportableData. <br><br>
 *
 * Data carried as values under int tags; a value is a long or a String. Subclasses name the tags
 * through their getters.
 */
public class KYNTransportableData {

	/**
	 * Trace Logger
	 */
	public static final String TRACE_LOGGER = "CYN.trc.kyn.networkcontroller.protocol.KYNTransportableData";
	private static final IExtendedLogger traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);

	/**
	 * Default trace logging level for method entry/exit
	 */
	private static final LogLevel defaultMethodTraceLogLevel = LogLevel.DEBUG_MIN;

	private Map mValues = new HashMap();

	public void setValue(int _Tag, long _Value) {
		mValues.put(new Integer(_Tag), new Long(_Value));
	}

	public void setValue(int _Tag, String _Value) {
		mValues.put(new Integer(_Tag), _Value);
	}

	/**
	 * The long under the tag, or 0 when the tag holds none.
	 */
	public long getNumericValue(int _Tag) {
		Long value = (Long) mValues.get(new Integer(_Tag));
		return value == null ? 0 : value.longValue();
	}

	/**
	 * The String under the tag, or null when the tag holds none.
	 */
	public String getStringValue(int _Tag) {
		return (String) mValues.get(new Integer(_Tag));
	}

	/**
	 * Reads the values written in the encoding that KYNEncodedDataInputStream describes. A value
	 * of an unknown kind, or a stream that ends early, raises an IOException.
	 */
	public void buildData(KYNEncodedDataInputStream _InputStream) throws IOException {
		final String METHOD = "buildData(KYNEncodedDataInputStream _InputStream)";
		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, _InputStream);
		}

		int count = _InputStream.readInt();
		for (int i = 0; i < count; i++) {
			int tag = _InputStream.readInt();
			byte kind = _InputStream.readByte();
			if (kind == KYNEncodedDataInputStream.NUMERIC_VALUE) {
				setValue(tag, _InputStream.readLong());
			}
			else if (kind == KYNEncodedDataInputStream.STRING_VALUE) {
				setValue(tag, _InputStream.readUTF());
			}
			else {
				throw new IOException("Unknown value kind " + kind + " for tag " + tag);
			}
		}

		if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
			traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD);
		}
	}
}
