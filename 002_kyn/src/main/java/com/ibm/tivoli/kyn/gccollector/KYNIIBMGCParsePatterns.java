/*
 * Holds the fixed text markers that locate fields inside IBM verbose GC allocation-failure and
 * GC-cycle messages. They are grouped as AF block bounds, per-cycle freed, percent, time and phase
 * figures, reference and moved counts, heap growth and shrinkage, punctuation, and the timestamp
 * format.
 */
package com.ibm.tivoli.kyn.gccollector;

/**
 * Collection of static members representing common strings in
 * the AF messages in the IBM GC verbose (i.e. -verbose:gc) log.
 */
interface KYNIIBMGCParsePatterns {

	public static final String COPYRIGHT =  
		"Licensed Materials - Property of IBM\n" +
		"5724-L62\n\n\n" +
		"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)75   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIIBMGCParsePatterns.java, am_itm.probe, itcam6, 20070630_FP6 5/19/05 16:49:11\n" ;

	public static final String START_DELIM			=	"<";
	public static final String END_DELIM			    =	">";

	/* AF Messages */

	public static final String BLOCK_START			=	"<AF";
	public static final String BLOCK_END			=	": completed in";

	public static final String AF_START			=	"Allocation Failure.";
	/**
	 * NEED_BYTES_START begins with AF_START, so any text matching this constant also matches
	 * AF_START, and a check for AF_START alone cannot tell the two apart.
	 */
	public static final String NEED_BYTES_START	=	"Allocation Failure. need";
	public static final String NEED_BYTES_END		=	"bytes,";

	public static final String TIME_SINCE_END		=	"ms since last AF";
	public static final String ACTION_CODE_START		=	"managing allocation failure, action=";

	/* GC Cycle within message */

	public static final String GC_CYCLE_START		=	": GC cycle started";
	public static final String GC_CYCLE_START_ALT	=	"<GC:";
	/**
	 * GC_CYCLE_DELIM is a prefix of GC_CYCLE_START_ALT, so a search for "<GC" also stops at every
	 * "<GC:".
	 */
	public static final String GC_CYCLE_DELIM		=	"<GC";
	public static final String GC_CYCLE_FREED_START	=	": freed";
	public static final String GC_CYCLE_FREED_END	=	"bytes";
	public static final String GC_CYCLE_PCT_END		=	"% free";
	public static final String GC_CYCLE_PCT2_END	=   "%% free";
	/**
	 * "in" also occurs inside longer markers, such as "managing" in ACTION_CODE_START and "since"
	 * in TIME_SINCE_END, so a plain search for it finds those as well.
	 */
	public static final String GC_CYCLE_TIME_START	=	"in";
	public static final String GC_CYCLE_TIME_END		=	"ms";
	/* Extra GC detail in verbose:gc */
	public static final String GC_CYCLE_MARK_START	=	": mark:";
	public static final String GC_CYCLE_SWEEP_START	=	"sweep:";

	public static final String GC_CYCLE_COMPACT_START=	"compact:";

	/* Ref info */

	public static final String GC_CYCLE_REF_START	=	": refs:";

	public static final String GC_CYCLE_SOFTREF_START	=	"soft";
	public static final String GC_CYCLE_WEAKREF_START	=	"weak";
	public static final String GC_CYCLE_FINALREF_START=	"final";
	public static final String GC_CYCLE_PHANTOMREF_START=	"phantom";

	/* Moved info */

	public static final String GC_CYCLE_MOVED_START	=	": moved";
	public static final String GC_CYCLE_MOVED_END		=	"objects,";
	/**
	 * The moved-bytes and freed-bytes end markers are the same "bytes" text, and NEED_BYTES_END is
	 * that text followed by a comma.
	 */
	public static final String GC_CYCLE_MOVEDBYTES_END	=	"bytes";
	public static final String GC_CYCLE_REASON_START	=   "reason=";

	/* Allocation Information */

	public static final String EXPAND_HEAP_START		=	"expanded heap by";
	public static final String SHRANK_HEAP_START		=	"shrank heap by";
	public static final String EXPAND_HEAP_END		=	"to";

	public static final String OUT_OF_MEMORY          = "totally out of heap space";

	public static final String OPEN_PARENS			= "(";
	public static final String CLOSE_PARENS		= ")";
	public static final String OPEN_COUNT			= "[";
	public static final String CLOSE_COUNT			= "]";
	public static final String SLASH		        = "/";
	public static final String COMMA		        = ",";	
	public static final String UA_DELIM		        = ";";	

	/**
	 * A SimpleDateFormat pattern whose fields have fixed widths in an English locale, so a
	 * formatted stamp is 3 + 1 + 3 + 1 + 2 + 1 + 8 + 1 + 4 = 24 characters, which matches
	 * TIMESTAMP_LENGTH.
	 */
	public static final String TIMESTAMP_PATTERN = "EEE MMM dd HH:mm:ss yyyy";
	public static final int TIMESTAMP_LENGTH = 24;
}
