package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * <UL>
 * <LI> Parses the messages of the IBM verbose GC log (-verbose:gc) described by
 * KYNIIBMGCParsePatterns: an AF message into a KYNIBMGCAFRecord with its GC cycles, a GC cycle
 * on its own into a KYNIBMGCCycleRecord. </LI>
 * <LI> Every value is the number that follows its token; tokens short enough to occur inside
 * other words are searched from a position already found. A part missing from the message stays
 * 0; a token that is not followed by a number ends the parse with a ParseException. </LI>
 * </UL>
 */
class KYNIBMGCParseEngine
        implements KYNIGCParseEngine, KYNIIBMGCParsePatterns {
    public static final String TRACE_LOGGER =
            "CYN.trc.kyn.gccollector.KYNIBMGCParseEngine";

    private static final IExtendedLogger
            traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);


    private static final LogLevel defaultMethodTraceLogLevel =
            LogLevel.DEBUG_MIN;

    /**
     * The first line of an AF message, and the start of a GC cycle in either form.
     */
    private static final String[] START_PARSE_TOKENS = {AF_START, GC_CYCLE_START, GC_CYCLE_START_ALT};

    private static final KYNIBMGCParseEngine parser = new KYNIBMGCParseEngine();


    KYNIBMGCParseEngine() {
    }


    static KYNIBMGCParseEngine getParserInstance() {
        return parser;
    }


    /**
     * This engine finds its tokens by search and keeps no offsets, so there are none to look up.
     */
    public KYNBlockOffsets offsets(String name) {
        return null;
    }


    public String[] startParseTokens() {
        return START_PARSE_TOKENS;
    }


    /**
     * A message that starts with BLOCK_START is an AF message; any other is one GC cycle.
     */
    public KYNIGCObjectRecord parse(String message)
            throws ParseException {
        final String METHOD = "parse(String message)";

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.entry(defaultMethodTraceLogLevel, this, METHOD, message);
        }

        KYNIGCObjectRecord record;
        if (message.trim().startsWith(BLOCK_START)) {
            record = parseAF(message);
        } else {
            record = parseCycle(message);
        }

        if (traceLogger.isLogging(defaultMethodTraceLogLevel)) {
            traceLogger.exit(defaultMethodTraceLogLevel, this, METHOD, record);
        }
        return record;
    }


    /**
     * The GC cycle lines are taken out first, so the AF values are searched in the AF lines
     * alone. A line starting with GC_CYCLE_START_ALT, or holding GC_CYCLE_START, begins a cycle;
     * further lines starting with GC_CYCLE_DELIM belong to it. "<GC:" also starts with "<GC", so
     * it is tested first.
     */
    private KYNIBMGCAFRecord parseAF(String message)
            throws ParseException {
        StringBuffer afText = new StringBuffer();
        List cycleTexts = new ArrayList();
        String[] lines = message.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();

            if (line.startsWith(GC_CYCLE_START_ALT) || line.indexOf(GC_CYCLE_START) >= 0) {
                cycleTexts.add(new StringBuffer(line));
            } else if (line.startsWith(GC_CYCLE_DELIM) && cycleTexts.size() > 0) {
                ((StringBuffer) cycleTexts.get(cycleTexts.size() - 1)).append('\n').append(line);
            } else {
                afText.append(line).append('\n');
            }
        }

        String text = afText.toString();
        KYNIBMGCAFRecord record = new KYNIBMGCAFRecord();
        record.mNumber = value(text, OPEN_COUNT, 0);

        // NEED_BYTES_START also holds AF_START, so the need form is looked for first
        int need = text.indexOf(NEED_BYTES_START);
        if (need >= 0) {
            record.mNeedBytes = value(text, NEED_BYTES_START, need);
            record.mTimeSinceLastAF = value(text, NEED_BYTES_END, need);
        } else if (text.indexOf(TIME_SINCE_END) >= 0) {
            record.mTimeSinceLastAF = value(text, AF_START, 0);
        }

        record.mActionCode = value(text, ACTION_CODE_START, 0);

        long sign = 1;
        int change = after(text, EXPAND_HEAP_START, 0);
        if (change < 0) {
            sign = -1;
            change = after(text, SHRANK_HEAP_START, 0);
        }
        if (change >= 0) {
            record.mHeapChange = sign * number(text, change);
            record.mNewHeapSize = value(text, EXPAND_HEAP_END, change);
        }

        record.mOutOfHeapSpace = text.indexOf(OUT_OF_MEMORY) >= 0;
        record.mCompletedIn = value(text, BLOCK_END, 0);

        record.mGCCycles = new KYNIBMGCCycleRecord[cycleTexts.size()];
        for (int i = 0; i < record.mGCCycles.length; i++) {
            record.mGCCycles[i] = parseCycle(cycleTexts.get(i).toString());
        }
        return record;
    }


    /**
     * The cycle number is the one in parentheses after GC_CYCLE_DELIM; the "<GC:" form has none.
     * The percentage is the number after the comma before "% free", which also finds it in the
     * "%% free" form.
     */
    private KYNIBMGCCycleRecord parseCycle(String text)
            throws ParseException {
        KYNIBMGCCycleRecord cycle = new KYNIBMGCCycleRecord();

        if (!text.trim().startsWith(GC_CYCLE_START_ALT)) {
            cycle.mNumber = value(text, OPEN_PARENS, 0);
        }

        int start = after(text, GC_CYCLE_START, 0);
        if (start >= 0) {
            cycle.mStartTime = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.ENGLISH)
                    .parse(text.substring(start).trim()).getTime();
        }

        int freed = after(text, GC_CYCLE_FREED_START, 0);
        if (freed >= 0) {
            cycle.mBytesFreed = number(text, freed);
            int pctEnd = text.indexOf(GC_CYCLE_PCT_END, freed);
            cycle.mPercentFree = number(text, text.lastIndexOf(COMMA, pctEnd) + 1);
            cycle.mHeapFree = value(text, OPEN_PARENS, pctEnd);
            cycle.mHeapSize = value(text, SLASH, pctEnd);
            cycle.mTimeElapsed = value(text, GC_CYCLE_TIME_START, text.indexOf(CLOSE_PARENS, pctEnd));
        }

        int mark = after(text, GC_CYCLE_MARK_START, 0);
        if (mark >= 0) {
            cycle.mMarkTime = number(text, mark);
            cycle.mSweepTime = value(text, GC_CYCLE_SWEEP_START, mark);
            cycle.mCompactTime = value(text, GC_CYCLE_COMPACT_START, mark);
        }

        int refs = after(text, GC_CYCLE_REF_START, 0);
        if (refs >= 0) {
            cycle.mSoftRefs = value(text, GC_CYCLE_SOFTREF_START, refs);
            cycle.mWeakRefs = value(text, GC_CYCLE_WEAKREF_START, refs);
            cycle.mFinalRefs = value(text, GC_CYCLE_FINALREF_START, refs);
            cycle.mPhantomRefs = value(text, GC_CYCLE_PHANTOMREF_START, refs);
        }

        int moved = after(text, GC_CYCLE_MOVED_START, 0);
        if (moved >= 0) {
            cycle.mMovedObjects = number(text, moved);
            cycle.mMovedBytes = value(text, GC_CYCLE_MOVED_END, moved);
            cycle.mReason = value(text, GC_CYCLE_REASON_START, moved);
        }
        return cycle;
    }


    /**
     * The index just past the first token at or after from, or -1 when there is none.
     */
    private static int after(String text, String token, int from) {
        int index = text.indexOf(token, from);
        return index < 0 ? -1 : index + token.length();
    }


    /**
     * The number after the first token at or after from, or 0 when there is no such token.
     */
    private static long value(String text, String token, int from)
            throws ParseException {
        int index = after(text, token, from);
        return index < 0 ? 0 : number(text, index);
    }


    /**
     * The digits at from, after any spaces.
     */
    private static long number(String text, int from)
            throws ParseException {
        int start = from;
        while (start < text.length() && text.charAt(start) == ' ') {
            start++;
        }
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == start) {
            throw new ParseException("Number expected at " + start + " in: " + text, start);
        }
        return Long.parseLong(text.substring(start, end));
    }

}
