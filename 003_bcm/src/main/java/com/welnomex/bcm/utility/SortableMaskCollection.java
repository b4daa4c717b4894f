package com.welnomex.bcm.utility;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Use this class when you need a collection of Masks
 * that must be sorted.  The masks are kept in order of
 * their sorting name, and a match is found by a
 * sequential search through them.
 */
public class SortableMaskCollection
    extends TreeMap
    implements Serializable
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
                                          + "@(#)41   1.3   bcm/src/java/com/welnomex/bcm/utility/SortableMaskCollection.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:32\n" ;

    /** Trace Component for trace logging */
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.utility.SortableMaskCollection";

    /** Holds the trace logger */
    private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);


    /**
     * Keys are the String sort names stored by put(SortableMaskInterface), kept in natural String
     * order.
     */
    public SortableMaskCollection()
    {
        super() ;
        final String METHOD = "SortableMaskCollection()" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN))
        {
            TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD) ;
            TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD) ;
        }
        return ;
    }


    /**
     * Method to add a new mask to the collection.
     *
     * @param _NewMask Mask to add to collection
     * @return Previous mask entry that was replaced or null if there wasn't one
     */
    public Object put(final SortableMaskInterface _NewMask)
    {
        final String METHOD = "put(SortableMaskInterface _NewMask)" ;

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NewMask);

        // The key is the mask's sort name. A mask whose sort name equals an existing one replaces
        // it, and the old mask is returned. A null sort name fails in TreeMap.put under natural
        // ordering.
        Object returnObject = put(_NewMask.getNameForSorting(), _NewMask);
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject);

        return returnObject ;
    }


    /**
     * Method that will search for a matching mask.
     * This is the more general routine that will return a match
     * if the mask matches the request in whole or to the extent of
     * the request.
     *
     * @param _NameToLookFor Name to match
     * @return Matching mask object
     */
    public SortableMaskInterface findMatchingMask(final Object _NameToLookFor)
    {
        final String METHOD = "findMatchingMask(Object _NameToLookFor)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NameToLookFor) ;

        // General lookup. The first mask, in ascending sort-name order, whose matches() accepts
        // the name wins, so the sort order is the precedence order.
        SortableMaskInterface returnObject = findMask(_NameToLookFor, false) ;
        
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject) ;

        return returnObject ;
    }


    /**
     * Method that will search for a specific mask.
     * This is the more specific routine that will return a match
     * if and only if, the mask matches exactly to the request.
     * For example, if the <b>_NameToLookFor</b> passed in is
     * "dog?", and the collection holds the mask "dog?", a match
     * will be returned.
     *
     * @param _NameToLookFor Name to match
     * @return Matching mask object
     */
    public SortableMaskInterface findSpecificMask(final Object _NameToLookFor)
    {
        final String METHOD = "findSpecificMask(Object _NameToLookFor)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NameToLookFor) ;

        SortableMaskInterface returnObject = findMask(_NameToLookFor, true) ;
        
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject) ;

        return returnObject ;
    }


    /**
     * Method that will search for a matching mask.
     * The <b>_Specific</b> boolean is used to indicate if
     * a general match or a specific match is to be done.
     * A general match means that the <b>_NameToLookFor</b> to be matched only
     * needs to match to the mask, and a specific request means
     * that the <b>_NameToLookFor</b> must match exactly.
     *
     * @param _NameToLookFor Name to match
     * @param _Specific A general or specific request, see the method description
     *
     * @return Matching mask object
     */
    private SortableMaskInterface findMask(final Object _NameToLookFor, final boolean _Specific)
    {
        final String METHOD = "findMask(Object _NameToLookFor, boolean _Specific)" ;
        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NameToLookFor, new Boolean(_Specific)) ;

        // Must loop through the masks in sorted order and
        // find out if one finally does match or not.
        //
        // I have to do a sequential loop through all the masks to make sure I catch the match.
        // For example, the real match could start with 'dog?' but 2 masks 'dog*' and
        // dog?' could match in the incoming 'dogs*' and so a binary search would see the
        // incoming is greater than 'dog?' so it would not goto the previous spot to
        // the bin search.
        //
        SortableMaskInterface ReturnMask = null ;
        // An empty collection skips the loop and returns null. The cost is linear in the number of
        // masks.
        Iterator theIterator = values().iterator();
        while (theIterator.hasNext())
        {
            final SortableMaskInterface NextMask = (SortableMaskInterface) theIterator.next();
            if (NextMask.matches(_NameToLookFor))
            {
                // In a specific search, a mask that matches only by wildcard is passed over and
                // the scan continues. A later mask equal to the name can still be found.
                if ((_Specific) &&
                    (!NextMask.matchesExactly(_NameToLookFor)))
                {
                    continue ;
                }

                ReturnMask = NextMask ;
                break ;
            }
        }

        if (TraceLogger.isLogging(LogLevel.DEBUG_MAX))
            TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, ReturnMask) ;

        // Null when no mask qualifies.
        return ReturnMask ;
    }
}
