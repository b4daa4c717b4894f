package com.welnomex.bcm.utility;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Use this class when you need a sorted collection of Masks
 * where each mask can be marked as an inclusion or an exclusion.
 */
public class ExcludableSortableMaskCollection
    extends SortableMaskCollection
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
                                          + "@(#)40   1.3   bcm/src/java/com/welnomex/bcm/utility/ExcludableSortableMaskCollection.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:30\n" ;

    /** Trace Component for trace logging */
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.utility.ExcludableSortableMaskCollection";

    /** Holds the trace logger */
    private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);


///////////////////////////////////////////////////////////////////////////////////////////////////////
// Public methods
///////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Method that will search for a matching mask in the collection.
     * This will result in a true being returned if the mask matches,
     * and is NOT excluded.
     * The <b>_SpecificRequest</b> boolean is used to indicate if
     * a general match or a specific match is to be done.
     * A general match means that the <b>_Name</b> to be matched only
     * needs to match to the mask, and a specific request means
     * that the <b>_Name</b> must match exactly.
     *
     * @param _Name Name to match
     * @param _SpecificRequest A general or specific request, see the method description
     *
     * @return True if the mask must be included
     */
    public boolean findMatchingMask(final String _Name, final boolean _SpecificRequest)
    {
        final String METHOD = "findMatchingMask(String _Name, boolean _SpecificRequest)" ;

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD , _Name, new Boolean(_SpecificRequest));

        // The casts assume every value was built by createMask or createMaskStatic. A plain
        // SortableMaskInterface put into the collection makes this throw ClassCastException.
        ExcludableSortableStringMaskIntf MatchingMask = null  ;
        // Only the first matching mask in sort order is consulted. An inclusion and an exclusion
        // that both match are never combined.
        if (!_SpecificRequest)
            MatchingMask = (ExcludableSortableStringMaskIntf) findMatchingMask(_Name);
        else
            MatchingMask = (ExcludableSortableStringMaskIntf) findSpecificMask(_Name);

        // No match and an excluded match both give false. A name is included only when a matching
        // mask is found and that mask is not excluded.
        boolean bReturn = false ;
        if (MatchingMask != null)
        {
            bReturn = !MatchingMask.isExcluded() ;
        }

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);

        return bReturn ;
    }


    /**
     * Method to get the string form of the objects in the collection.
     *
     * @return String representation
     */
    public String getStringForList()
    {
        final String METHOD = "getStringForList()" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD);

        Iterator MasksIter = values().iterator();
        StringBuffer MaskStringBuffer = new StringBuffer();
        while (MasksIter.hasNext())
        {
            ExcludableSortableStringMaskIntf NextMethodMask = (ExcludableSortableStringMaskIntf) MasksIter.next();
            // Entries are comma separated and exclusions get a leading '!', the same forms that
            // addMasks and the two-argument createMaskStatic read back. The order follows the sort
            // keys, not the order the masks were added in.
            if (MaskStringBuffer.length() > 0)
                MaskStringBuffer.append(',');
            if (NextMethodMask.isExcluded())
                MaskStringBuffer.append('!');
            MaskStringBuffer.append(NextMethodMask.toString());
        }

        String returnString = MaskStringBuffer.toString();
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnString);

        return returnString ;
    }


    /**
     * Method to create a mask object.  This is what must be used to create the objects
     * defined in the collection.
     *
     * @param _MaskString Actual mask string
     * @param _IsCaseSensitive Case sensitive mask or not
     * @param _IsExcluded True if mask is exclusion, false if an inclusion
     *
     * @return Mask object
     */
    public ExcludableSortableStringMaskIntf createMask(final String _MaskString, final boolean _IsCaseSensitive, final boolean _IsExcluded)
    {
        // Builds the same object as createMaskStatic. Being an instance method, it can be
        // overridden by subclasses, and addMasks calls this one.
        return createMaskStatic(_MaskString, _IsCaseSensitive, _IsExcluded);
    }


    public static ExcludableSortableStringMaskIntf createMaskStatic(final String _MaskString, final boolean _IsCaseSensitive, final boolean _IsExcluded)
    {
        return new ExcludableSortableStringMask(_MaskString, _IsCaseSensitive, _IsExcluded);
    }


    /**
     * Method to create a mask object from a String.
     * This is the version of create mask to call when
     * you are specifying the mask in string format.
     * In string format, the optional leading "!"
     * denotes that the mask is an exclusion.
     *
     * @param _MaskString Actual mask string
     * @param _IsCaseSensitive Case sensitive mask or not
     *
     * @return Mask object
     */
    public ExcludableSortableStringMaskIntf createMask(final String _MaskString, final boolean _IsCaseSensitive)
    {
        return createMaskStatic(_MaskString, _IsCaseSensitive);
    }


    public static ExcludableSortableStringMaskIntf createMaskStatic(String _MaskString, final boolean _IsCaseSensitive)
    {
        final String METHOD = "createMaskStatic(String _MaskString, boolean _IsCaseSensitive)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, ExcludableSortableMaskCollection.class, METHOD, _MaskString, new Boolean(_IsCaseSensitive)) ;

        boolean isExcluded = false ;
        // A lone "!" is shorter than two characters, so it stays an inclusion of the literal "!".
        // A null string passes through unchanged to the constructor.
        if ((_MaskString != null) && (_MaskString.length() >= 2) && (_MaskString.charAt(0) == '!'))
        {
            isExcluded = true ;
            _MaskString = _MaskString.substring(1) ;
        }

        ExcludableSortableStringMaskIntf returnObject = createMaskStatic(_MaskString, _IsCaseSensitive, isExcluded);

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, ExcludableSortableMaskCollection.class, METHOD, returnObject) ;

        return returnObject ;
    }


    /**
     * This method is used to take a list of
     * strings that need to be separated.
     *
     * @param _ListOfMasks List of Masks separated by comma's, semi-colons or spaces
     */
    protected void addMasks(final String _ListOfMasks)
    {
        final String METHOD = "addMasks(String _ListOfMasks)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _ListOfMasks);

        // _ListOfMasks must not be null. Separators are not returned as tokens, and runs of them
        // yield no empty tokens, so every token has at least one character and charAt(0) cannot
        // fail.
        StringTokenizer Tokenizer = new StringTokenizer(_ListOfMasks, ";, ") ;
        while (Tokenizer.hasMoreTokens())
        {
            String NextToken = Tokenizer.nextToken() ;
            boolean IsExcluded = false ;
            if (NextToken.charAt(0) == '!')
            {
                IsExcluded = true ;
                NextToken = NextToken.substring(1) ;
            }
            // Masks from a list are always case sensitive. Entries are keyed by sort name, which
            // ignores the exclusion flag. So "abc" followed by "!abc" leaves one entry, the
            // exclusion: a later duplicate replaces the earlier one.
            put(createMask(NextToken, true, IsExcluded)) ;
        }

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);

        return ;
    }


    /**
     * Interface that all excludeable sortable masks must support
     */
    public static interface ExcludableSortableStringMaskIntf extends SortableMaskInterface
    {
        /**
         * Returns true if the mask must be excluded
         * @return True if mask represents an excluded mask
         */
        public boolean isExcluded() ;


        /**
         * Sets whether the mask is excluded or not
         * A true indicates that it is. False otherwise.
         *
         * @param _IsExcluded Setting of True if mask is excluded, False otherwise.
         */
        public void setExcluded(boolean _IsExcluded) ;

    }


    /**
     * This class represents an excludeable string mask.
     */
    public static class ExcludableSortableStringMask
        extends SortableStringMask
        implements ExcludableSortableStringMaskIntf
    {
        /** Flag indicating if mask is excluded */
        private boolean excluded = false ;


        /**
         * Constructor
         * @param _Mask Raw mask string
         * @param _IsCaseSensitive True for case sensitive mask
         */
        public ExcludableSortableStringMask(String _Mask, boolean _IsCaseSensitive)
        {
            // This constructor leaves the mask as an inclusion.
            super(_Mask, _IsCaseSensitive) ;
            final String METHOD = "ExcludableSortableStringMask(String _Mask, boolean _IsCaseSensitive)" ;
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
            {
                TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, _Mask, new Boolean(_IsCaseSensitive)) ;
                TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD) ;
            }
            return ;
        }


        /**
         * Constructor
         * @param _Mask Raw mask string
         * @param _IsCaseSensitive True for case sensitive mask
         * @param _IsExcluded True if mask is excluded
         */
        public ExcludableSortableStringMask(String _Mask, boolean _IsCaseSensitive, boolean _IsExcluded)
        {
            super(_Mask, _IsCaseSensitive) ;
            final String METHOD = "ExcludableSortableStringMask(String _Mask, boolean _IsCaseSensitive, boolean _IsExcluded)" ;
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
                TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, new Object[]{_Mask, new Boolean(_IsCaseSensitive), new Boolean(_IsExcluded)}) ;
            excluded = _IsExcluded ;
            if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
                TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD) ;

            return ;
        }


        /**
         * Returns true if the excluded flag is set.
         * False means a positive mask.
         *
         * @return True if the mask represents an excluded mask
         */
        public boolean isExcluded()
        {
            return excluded ;
        }


        /**
         * Sets whether the mask is excluded or not
         * A true indicates that it is. False otherwise.
         *
         * @param _IsExcluded Setting of True if mask is excluded, False otherwise.
         */
        public void setExcluded(boolean _IsExcluded)
        {
            // The exclusion flag is not part of the sort key, so changing it on a mask already in
            // a collection keeps the map ordering valid.
            excluded = _IsExcluded ;
        }
    }
}
