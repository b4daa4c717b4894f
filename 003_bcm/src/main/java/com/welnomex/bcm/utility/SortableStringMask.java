package com.welnomex.bcm.utility;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

/**
 * This will hold a sortable StringMask object
 */
public class SortableStringMask
    extends StringMask
    implements SortableMaskInterface
{
    /** Holds the copyright and licensing details as required */
    public static final String COPYRIGHT  = "Licensed Materials - Property of Example Vendor\n"
                                          + "\n"
                                          + "\n"
                                          + "(C) Copyright Example Vendor 2004 All Rights Reserved.\n"
                                          + "\n"
                                          + "US Government Users Restricted Rights - Use, duplication or\n"
                                          + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n"
                                          + "\n"
                                          + "@(#)43   1.3   bcm/src/java/com/welnomex/bcm/utility/SortableStringMask.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:33\n" ;

    /** Trace Component for trace logging */
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.utility.SortableStringMask";

    /** Holds the trace logger */
    private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);


    private String Name ;


    /** Holds the name the mask is to be sorted under */
    private String NameForSorting = null ;


    /**
     * Constructor
     * @param _Mask Raw mask string
     * @param _IsCaseSensitive True for case sensitive mask
     */
    public SortableStringMask(String _Mask, boolean _IsCaseSensitive)
    {
        super(_Mask, _IsCaseSensitive) ;
        final String METHOD = "SortableStringMask(String _Mask, boolean _IsCaseSensitive)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, _Mask, new Boolean(_IsCaseSensitive)) ;

        // The sort key is computed once, from getMask() after the superclass constructor has run,
        // and this class never recomputes it.
        NameForSorting = createSortableMaskString(getMask()) ;

        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD) ;

        return ;
    }


    /**
     * Constant that will represent the '*' character when sorting.
     * This needs to be large so that it doesn't ever conflict with a real character
     * used by the mask.
     */
    private static final char REPLACE_ASTERISK       =  '\u00fe' ;


    /**
     * The constant that will represent the '?' character when sorting.
     * This needs to be large so that it doesn't ever conflict with a real character
     * used by the mask.
     */
    private static final char REPLACE_QUESTION_MARK  =  '\u00fd' ;


    /**
     * The constant that will be appended to the end of the mask when sorting.
     * This will represent the end of the string and force it to be sorted to
     * the end.
     * This needs to be large so that it doesn't ever conflict with a real character
     * used by the mask.
     */
    private static final char REPLACE_END            =  '\u00ff' ;


    public String getNameForSorting()
    {
        return NameForSorting ;
    }


    /**
     * Method that will alter the mask string so that it can be sorted.
     * This is necessary due to the wildcards that are used. The
     * '*' and '?' are replaced with values that will force the sorting
     * to order it.
     *
     * @param _Mask Mask to be sorted
     * @return String to be used for sorting.
     */
    public static String createSortableMaskString(String _Mask)
    {
        final String METHOD = "createSortableMaskString(String _Mask)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            TraceLogger.entry(LogLevel.DEBUG_MIN, SortableStringMask.class, METHOD, _Mask) ;

        // A null mask fails here with NullPointerException.
        StringBuffer SBForSorting = new StringBuffer(_Mask);
        for (int i = 0; i < SBForSorting.length(); i++)
        {
            if (SBForSorting.charAt(i) == '*')
                SBForSorting.setCharAt(i, REPLACE_ASTERISK);
            else if (SBForSorting.charAt(i) == '?')
                SBForSorting.setCharAt(i, REPLACE_QUESTION_MARK);
        }
        // Without the end marker, "dog" would sort before "dog*" and "dogs". With it, a shorter
        // mask follows every longer mask that starts with the same text.
        SBForSorting.append(REPLACE_END);

        String returnString = SBForSorting.toString();
        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            TraceLogger.exit(LogLevel.DEBUG_MIN, SortableStringMask.class, METHOD, returnString) ;

        return returnString ;
    }

}
