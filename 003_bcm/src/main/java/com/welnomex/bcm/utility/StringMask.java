package com.welnomex.bcm.utility;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.io.Serializable;
import java.util.ArrayList;

/** This class should be used for matching String values where the values in question are
 * allowed the use of a mask to indicate more than a single comparison.
 * <p>For Example:</p>
 * <p>StringMask StringMatch = new StringMask("Joe*");</p>
 * <p>
 * StringMatch.matches à would match à Joe, Joel, Joeboy, etc...
 * </p><p>
 * It should be noted that this class is not designed or intended to emulate regular expressions
 * and does not support any of the rules supported by regular expression.  The definition of this
 * class is discussed below.
 * </p>
 * <p>
 * A mask consists of a string of characters that may or may not contain mask characters.
 * </p><p>
 * Mask characters are:&nbsp;<br>
 * <b>*</b> which represents zero or more occurrences of any character&nbsp;<br>
 * <b>?</b> which represents a single occurrence of any one character
 * </p><p>
 * The starting position and length of all strings in comparison is NOT taken into consideration
 * by this class.
 * </p><p>
 * Case sensitivity is allowed to be turned on and off.  The default is case sensitive.
 * </p>
 **/
public class StringMask
    implements Serializable
{
  public static final String COPYRIGHT = "" +
      "Licensed Materials - Property of Example Vendor\n" +
      "\n" +
      "\n" +
      "(C) Copyright Example Vendor 2004 All Rights Reserved.\n" +
      "\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
      "@(#)44   1.3   bcm/src/java/com/welnomex/bcm/utility/StringMask.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:34\n";

  /** The tracing component */
  public static final String TRACE_COMPONENT = "CYN.trc.bcm.utility.StringMask";

  /** Controls output of trace data */
  private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger( TRACE_COMPONENT );

  /** The Mask data providing us with the criteria for comparisons */
  private String Mask;

  /** A flag to indicate to us if we should or should not ignore case */
  private boolean isCaseSensitive = false;

  /** An array of individual segments that make up the Mask.  Example: a*?b*cd results in six
   * segments: 1) a, 2) *, 3) ?, 4) b, 5) *, and 6) cd */
  private ArrayList Segments;

  /** The type of mask we are dealing with.  Ncormal mask with generic characters, and lower and
   * uppercase characters or non generic and case sensitie */
  private int MaskType;

  /** Normal mask that uses generic characters as well as upper and lowercase */
  private static final int MASK_TYPE_NORMAL = 1;

  /** Non generic mask (does not contain any generic characters)  as well as upper and lowercase */
  private static final int MASK_TYPE_NONGENERIC = 2;

  /** Only contains an asterisk */
  private static final int MASK_TYPE_ASTERISK_ONLY = 3;

  /** Starts with an asterisk and contains only one segment */
  private static final int MASK_TYPE_ASTERISK_AT_START_ONLY = 4;

  /** Starts with a segment and ends withOnly contains and asterisk at the end of a single segment */
  private static final int MASK_TYPE_ASTERISK_AT_END_ONLY = 5;

  /** Constructor I use when defining the StringMask object.
   *<p>
   * This constructor should be used when the developer wants to determine case sensitivity and
   * define a mask.
   *</p>
   *@param _Mask The Mask value to be used in future comparisons */
  public StringMask( String _Mask,
                     boolean _isCaseSensitive )
  {
    // Keep track of the method name
    final String METHOD = "StringMask(String _Mask, boolean _isCaseSensitive)";

    // Trace what is going on
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
    {
      TraceLogger.entry( LogLevel.DEBUG_MIN,
                         this,
                         METHOD,
                         _Mask,
                         new Boolean( _isCaseSensitive ) );
    }

    // Keep track of our initial mask
    Mask = _Mask;

    // Set our internal flag to indicate case sensitivity
    isCaseSensitive = _isCaseSensitive;

    // Create a new segments array
    Segments = new ArrayList();

    // Assume that we will use a normal mask to begin with.
    MaskType = MASK_TYPE_NORMAL;

    // Trace
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
    {
      TraceLogger.exit( LogLevel.DEBUG_MIN,
                        this,METHOD );
    }
  }

  public String getMask()
  {
      return Mask;
  }

  /** Constructor I use when defining the StringMask object.
   *<p>
   * This constructor should be used when the developer does NOT want to determine case sensitivity
   * and defaults to case senstive
   *</p>
   *@param _Mask The Mask value to be used in future comparisons */
  public StringMask( String _Mask )
  {
    // Call my default constructor
    this( _Mask, true );
  }

  /** contaisnGenericMaskChars is a static method to determine if a string has generic mask chars */
  public static boolean containsGenericMaskChars( String _StringToTest )
  {
    // Keep track of our method name
    final String METHOD = "containsGenericMaskChars(String _StringToTest)";

    // Trace method
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.entry( LogLevel.DEBUG_MAX,
                         StringMask.class,
                         METHOD,
                         _StringToTest );
    }

    // Set the default return value
    boolean bReturn = false;

    // Test to see if it has generic mask characters
    if ( ( _StringToTest.indexOf( "*" ) >= 0 ) ||
         ( _StringToTest.indexOf( "?" ) >= 0 ) )
    {
      bReturn = true;
    }

    // Trace method exit
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.exit( LogLevel.DEBUG_MAX,
                        StringMask.class,
                        METHOD,
                        bReturn );
    }

    // Return our value back to the caller
    return bReturn;
  }

  /** matches determine if a string value of an object matches with or the same as our mask.
   *<p />
   *@param _StringToTest The string to test
   *@return boolean, true if it matches according to the mask rules, false if it does not */
  public boolean matches( Object _StringToTest )
  {
    // Keep track of our method name
    final String METHOD = "matches(Object _StringToTest)";

    // If we are going to trace that we are entering the calling method's name then submit that now.
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      // An empty mask never matches anything, whatever is tested. For a non-empty mask the first
      // call builds Segments, which may also change MaskType, and later calls reuse both. A null
      // argument fails on toString only when the mask is non-empty.
      TraceLogger.entry( LogLevel.DEBUG_MAX,
                         this,
                         METHOD,
                         _StringToTest );
    }

    // Our default return value
    boolean bResult = false;

    // If we do not have a mask, we cannot compare a thing.  If I have a Mask then xlet us build
    // our segments
    if ( Mask.length() > 0 )
    {
      // Lets see if we have a mask and no segments.  If this is true then we have to build
      // segments.
      if ( ( Segments.size() == 0 ) && ( MaskType != MASK_TYPE_NONGENERIC ) )
      {
        // Builds segments based on mask characters
        buildSegments();
      }

      // Convert our object to String
      String StringToTest = _StringToTest.toString();

      // Lets see what we are supposed to pass in a compare these.
      switch ( MaskType )
      {
        // Wildcard masks, and every case-insensitive mask, go through the recursive segment walk.
        // Only literal segments apply the case flag.
        case MASK_TYPE_NORMAL:
        {
          // Kick off that matchesSegments routine
          bResult = matchesSegments( StringToTest,
                                     0 );
          break;
        }
        // This type is set only for a case-sensitive mask with no '*' or '?', so plain equality is
        // enough. "Joe" matches "Joe" but not "joe" or "Joey".
        case MASK_TYPE_NONGENERIC:
        {
          // Comparing non mask strings and we are exact
          bResult = Mask.equals( StringToTest );
          break;
        }
        // The mask is exactly "*", so any string matches, including the empty one.
        case MASK_TYPE_ASTERISK_ONLY:
        {
          // If it only contains an asterisk then it will always match so by definition we are true.
          bResult = true;
          break;
        }
        case MASK_TYPE_ASTERISK_AT_START_ONLY:
        {
          // Get the second segment and use the .endsWith method to compare
          String SecondSegment = ( String ) Segments.get( 1 );
          // This type is set only when the mask is case-sensitive, so endsWith agrees with the
          // case rule. "*.log" matches "app.log" and ".log".
          bResult = StringToTest.endsWith( SecondSegment );
          break;
        }
        case MASK_TYPE_ASTERISK_AT_END_ONLY:
        {
          // Get the first segment and see if the test starts with it.
          String FirstSegment = ( String ) Segments.get( 0 );
          // This type is also case-sensitive only. "Joe*" matches "Joe" and "Joel" but not "joel".
          bResult = StringToTest.startsWith( FirstSegment );
          break;
        }
      }
    }

    // Trace the exit with the return value
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.exit( LogLevel.DEBUG_MAX,
                        this,
                        METHOD,
                        bResult );
    }

    // Return the result back to the caller
    return bResult;
  }

  /** Returns true if the _StringtoTest exactly matches the Mask without any regard to wildcards.
   *<p />
   *@param _StringToTest This value may be in the form of a string or any sub class of Object
   *@return boolean, true if it matches exactly what is in the mask and false if it does not */
  public boolean matchesExactly( Object _StringToTest )
  {
    // Ignores both wildcards and the case flag, so the mask "Joe*" matches only the text "Joe*".
    return Mask.equals( _StringToTest.toString() );
  }

  /** The matchesSegments routine takes in a string and checks each segment to see if there is a
   * match.  This routine needs to be aware that these things will need to enumerate a bit, and it
   * will also recall perhaps hundreds of times within itself.
   *@param _StringToTest The string to test
   *@param _SegmentNumber The current segment we are working with (0-relative)*/
  private boolean matchesSegments( String _StringToTest,
                                   int _SegmentNumber )
  {
    // Keep track of our method name
    final String METHOD = "matchesSegments(String _StringToTest, int _SegmentNumber)";

    // Trace method
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      // Recursion goes one level per segment. A '*' that is not last tries every remaining suffix,
      // so several such '*' multiply the work.
      TraceLogger.entry( LogLevel.DEBUG_MAX,
                         this,
                         METHOD,
                         _StringToTest,
                         new Integer( _SegmentNumber ) );
    }

    // Assume the ultimate return value will be false
    boolean bReturn = false;

    // Need a buffer to alter the work string
    StringBuffer Work = new StringBuffer( _StringToTest );

    // If we are past the last segment, only an empty remainder matches
    if ( _SegmentNumber >= Segments.size() )
    {
      // See if the buffer is empty.  If it is then we found a match, if not we leave our return
      // value alone and return it back to the caller.
      if ( Work.length() == 0 )
      {
        // All segments are used up, and the string matches only if nothing is left over.
        bReturn = true;
      }
    }
    else
    {
      // Get the segment we will examine based on _SegmentNumber
      String NextSegment = ( String ) Segments.get( _SegmentNumber );

      // Determine what to do based on it's first character
      switch ( NextSegment.charAt( 0 ) )
      {
        // A trailing '*' accepts any remainder, even an empty one.
        case '*':
        {
          // Asterisks are a traditional ball of wax.  We have a problem and if we get stuck during
          // processing we could process forever.
          // We have to test this only if we are not at the end.
          if ( _SegmentNumber == ( Segments.size() - 1 ) )
          {
            // Set the return value to true since there can be zero of anything.
            bReturn = true;
          }
          else
          {
            // Create a new work StringBuffer to append to as well as being used as the basis for
            // our character array.  If we do not do this, we get some
            // odd processing problems.
            StringBuffer NewSB = new StringBuffer();
            // Holds the remainder. It stays empty for an empty remainder, which is why getChars is
            // guarded below.
            char[] Chars = new char[Work.length()];

            // Get the characters from our work string into the chars array
            if ( Work.length()>0 )
            {
            	Work.getChars( 0, Work.length(), Chars, 0 );
            }

            // Loop to walk through the array of chars; runs at least once, even for an empty string
            int i = 0;
            // A do-while runs once even for an empty remainder. The next segment then still sees
            // "", so the '*' can match zero characters at the end.
            do
            {
              // Append the next char to our buffer
              NewSB.delete( 0, NewSB.length() );
              // The suffix starting at i is what the '*' leaves behind. i = 0 means it took
              // nothing. For mask "a*c" and "abc" the remainder "bc" fails against "c", then "c"
              // matches.
              NewSB.append( Chars, i, Chars.length - i );

              // Kick off the matchesSegments method again with the new string
              bReturn = matchesSegments( NewSB.toString(), _SegmentNumber + 1 );

              // If we found a match then break out of the loop
              if ( bReturn )
              {
                break;
              }
              i++;
            }
            while ( i < Chars.length );
          }

          // Our processing for geiric character has been processed so break.
          break;
        }
        // '?' consumes exactly one character. An empty remainder leaves the result false.
        case '?':
        {
          // Question-mark generic characters are a tad easier to deal with.  If we have  data then
          // see if we at the last segment yet or not.
          if ( Work.length() > 0 )
          {
            // See if we at the last segment
            if ( _SegmentNumber == ( Segments.size() - 1 ) )
            {
              // If we are at the last segment, it can only if there is one character left.
              if ( Work.length() == 1 )
              {
                // As the last segment, '?' matches only when exactly one character remains. "Jo?"
                // matches "Joe" but not "Joey".
                bReturn = true;
              }
              else
              {
                bReturn = false;
              }
            }
            else
            {
              // We are not at the last segment so exclude our leading character and move on.
              Work.replace( 0, 1, "" );
              // Drop the one character the '?' consumed and match the rest against the next
              // segment.
              bReturn = matchesSegments( Work.toString(), _SegmentNumber + 1 );
            }
          }

          // Our processing for generic character has been processed so break.
          break;
        }
        // A literal segment must be a prefix of the remainder. As the last segment, the remainder
        // must also be exactly its length, so "Joe" rejects "Joey". When the literal uses up the
        // whole remainder, the next segment is given "", so a trailing '*' still matches.
        default:
        {
          // All other characters are regular characters that we have to string compare
          int SizeOfPattern = NextSegment.length();

          // If our work string is large enough then we can compare this segment if we are not on
          // the last segment.
          if ( Work.length() >= SizeOfPattern )
          {
            // Bear in mind, if we are on the last segment, the we have to be exact.  So we have to
            // see if we check on the last segment or not.
            if ( ( _SegmentNumber != ( Segments.size() - 1 ) ) ||
                  ( Work.length() == SizeOfPattern ) )
            {
              // Compare the characters
              if ( compareStrings( NextSegment, Work.toString(), SizeOfPattern, isCaseSensitive ) )
              {
                // See if we are at the last segment
                if ( _SegmentNumber == ( Segments.size() - 1 ) )
                {
                  // If we are, we have a perfect chance of a slam dunk if this were
                  // an exact compare (example: Mask is Joe, String is Joe) and the work string is
                  // exactly the same length as the segment we just compared.
                  // Unless we have a difference string size then it should be a match.
                  // OK, it is reached the end and there are no more segments to compare to the
                  // string.
                  bReturn = true;
                }
                else
                {

                  // Keep track of the remaining string
                  StringBuffer newSB = new StringBuffer();

                  // See if we need to dispose of anything from the work string
                  if ( Work.length() > SizeOfPattern )
                  {
                    // Create a new char array. This is where the remainder of the non-matching
                    // string will go.
                    char[] WorkChars = new char[ (Work.length() - SizeOfPattern) ];

                    // Getting down to the nitty gritty now.  Get the chars into the array from the
                    // original string.
                    Work.getChars( SizeOfPattern,
                                   SizeOfPattern+WorkChars.length,
                                   WorkChars,
                                   0 );

                    // Append the remaining unprocessed string into a StringBuffer
                    newSB.append( WorkChars );
                  }

                  // Of course, any time we are not on the last one is the proverbial recursion
                  // part.  Recall this method until we have all the segments we could possibly
                  // go through and hope that the string is processed successfully.  Also, send
                  // our newSB value and POSSIBLY do the whole thing all over again.  And, again.....
                  bReturn = matchesSegments( newSB.toString(), _SegmentNumber + 1 );
                }
              }
            }
          }

          // Our processing for a non-generic character set has been processed so break.
          break;
        }
      }
    }

    // Trace method exit
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.exit( LogLevel.DEBUG_MAX,
                        this,
                        METHOD,
                        bReturn );
    }

    // for now, throw the face value back.
    return bReturn;
  }


  /** The compareStrings method compares the string as desired.  Based on local case sensitivity
   * setting and the number of characters to compare, this method tests to see if the strings are
   * they same for as many character as specified.
   *@param _String1 The first string to compare
   *@param _String2 The second string to compare
   *@param _NumberOfChars The number of characters to compare between the two strings starting with
   * character 1 (zero relative) up to the number of characters specified.
   *@param _isCaseSensitive, whether or not the strings are compared with regards to upper or lower
   * case*/
  private static boolean compareStrings( String _String1,
                                         String _String2,
                                         int _NumberOfChars,
                                         boolean _isCaseSensitive )
  {
    // Keep trace of our method name
    final String METHOD = "compareStrings(String _String1, String _String2, int _NumberOfChars, boolean _isCaseSensitive)";

    // If we are going to trace that we are entering the calling method's name then submit that now.
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      // A static method has no instance to trace, so the Class object is passed instead.
      TraceLogger.entry( LogLevel.DEBUG_MAX,
                         StringMask.class,
                         METHOD,
                         new Object[] { _String1,
                                        _String2,
                                        new Integer( _NumberOfChars ),
                                        new Boolean( _isCaseSensitive ) } );
    }

    // Strange as it may seem, I convert both strings to either upper or lowercase dependent on case
    // sensitivity.  The rule here is:  if it's NOT case sensitive, we somehow make both upper case
    // or both lowercase.  I used upper case in my programming!
    String CompareString1 = _String1;
    // Only literal segments reach this method, so case-insensitivity never affects '*' or '?'.
    String CompareString2 = _String2;

    // See if we are ignoring case
    if ( ! _isCaseSensitive )
    {
      // Make sure we ignore case
      CompareString1 = CompareString1.toUpperCase();
      // Both whole strings are uppercased before cutting. "joE" and "JOe" then compare equal.
      CompareString2 = CompareString2.toUpperCase();
    }

    // Isolate our two segments for comparison
    String SubString1 = CompareString1.substring( 0, _NumberOfChars );
    // The caller has checked that the remainder is at least as long as the segment, and the
    // segment is exactly _NumberOfChars long, so neither substring runs short.
    String SubString2 = CompareString2.substring( 0, _NumberOfChars );

    // Compare our two segments
    boolean bReturn = SubString1.equals( SubString2 );

    // Trace if we are supposed to
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.exit( LogLevel.DEBUG_MAX,
                        StringMask.class,
                        METHOD,
                        bReturn );
    }

    // Return our compare result back to the caller
    return bReturn;
  }

  /** The method buildSegments parses for generic-mask characters (* and ?).  If it finds one or
   * more it breaks out the segments within the Mask into individual items based on generic
   * characters and mask string segments.
   * <p>
   * All segments are stored in an ArrayList which is used during the matchesSegments routine to do
   * all of the actual comparisons.
   */
  private void buildSegments()
  {
    // Keep track of our method name
    final String METHOD = "buildSegments()";

    // Trace method
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      // A case-sensitive mask without wildcards gets no segments and becomes NONGENERIC. matches
      // relies on that type to skip rebuilding the empty list. A case-insensitive plain mask
      // becomes a single literal segment, so it goes through compareStrings.
      TraceLogger.entry( LogLevel.DEBUG_MAX,
                         this,
                         METHOD );
    }

    // Clear our segments array
    Segments.clear();

    // If we have a generic mask character in our mask and we are allowed to ignore case then we
    // must do something here.  Otherwise, none of this processing is required.
    if ( containsGenericMaskChars( Mask ) || ! isCaseSensitive )
    {
      // Set our mask type as needed
      MaskType = MASK_TYPE_NORMAL;

      // Create a new work buffer and while parsing set needed characters from the string
      StringBuffer Work = new StringBuffer( Mask );

      // Loop through the work buffer
      for ( int i=0; i<Work.length(); )
      {
        // See what kind of character we got
        switch ( Work.charAt( i ) )
        {
          // Every '*' is its own segment, even when repeated, so "**" gives two.
          case '*':
          {
            // Always keep the asterisk separate for processing.
            Segments.add( new String( new char[] { Work.charAt( i ) } ) );
            i++;
            break;
          }
          // Each '?' stands for one character, so "??" gives two separate segments.
          case '?':
          {
            // Question-marks are also, also kept separate
            Segments.add( new String( new char[] { Work.charAt( i ) } ) );
            i++;
            break;
          }
          // A literal run reaches up to the next wildcard or the end of the mask. Its first
          // character is never a wildcard, so the run has at least one character and i always
          // advances.
          default:
          {
            // Make sure our start position is where it needs to be
            int StartPos = i;

            // Keep track of this next string.
            StringBuffer NewSegment = new StringBuffer();

            // Append the remaining characters to our new StringBuffer and Segment
            for ( int j=i; j<Work.length(); j++ )
            {
              // Test for generic character, if we've got one, break
              if ( ( Work.charAt( j ) == '*' ) ||
                   ( Work.charAt( j ) == '?' ) )
              {
                break;
              }

              // Move the string value of this segment to a new StringBuffer
              NewSegment.append( Work.charAt( j ) );
            }

            // Move our index up to the break point in the current Work string
            i = i + ( NewSegment.length() );

            // Add the String value of our new segment to the segments array
            Segments.add( NewSegment.toString() );
            break;
          }
        }
      }

      // See if we have only one segment
      if ( Segments.size() == 1 )
      {
        // Get the first segment
        String FirstSegment = ( String ) Segments.get( 0 );

        // If that segment is an asterisk and we are only dealing with an asterisk then set the
        // mask type
        if ( FirstSegment.equals( "*" ) )
        {
          // This we need to know about.
          MaskType = MASK_TYPE_ASTERISK_ONLY;
        }
      }

      // See if we have two segments and are case sensitive
      else if ( ( Segments.size() == 2 ) && ( isCaseSensitive ) )
      {
        // Get the first segment
        String FirstSegment = ( String ) Segments.get( 0 );
        // The startsWith and endsWith shortcuts compare case, so they are chosen only for
        // case-sensitive masks. "?*" and "*?" stay NORMAL.
        String SecondSegment = ( String ) Segments.get( 1 );

        // If that segment is an asterisk and we are only dealing with an asterisk then set the
        // mask type
        if ( FirstSegment.equals( "*" ) )
        {
          // See if we have something if its not a generic character
          if ( ( ! SecondSegment.equals( "*" ) ) && ( ! SecondSegment.equals( "?" ) ) )
          {
            // This we need to know about.
            MaskType = MASK_TYPE_ASTERISK_AT_START_ONLY;
          }
        }
        else
        {
          // See if the first segment contains anything (maybe should never contain anything ... go
          // figure). If the first segment contains something and the second is an asterisk
          if ( ( SecondSegment.equals( "*" ) ) &&
               ( ! FirstSegment.equals( "*" ) ) &&
               ( ! FirstSegment.equals( "?" ) ) )
          {
            // This we need to know about.
            MaskType = MASK_TYPE_ASTERISK_AT_END_ONLY;
          }
        }
      }
    }
    else
    {
      // If we are dealing with a mask that does not have generic character and that case is
      // considered when comparing masks, them we will tread lightly.
      MaskType = MASK_TYPE_NONGENERIC;
    }

    // Trace the method if that is our desire
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
    {
      TraceLogger.log( LogLevel.DEBUG_MAX,
                       this,
                       METHOD,
                       "MaskType = " + MaskType );

      TraceLogger.exit( LogLevel.DEBUG_MAX,
                        this,
                        METHOD );
    }
  }

  /** Returns the definition of the data we are to use for parsing
   *@return String Mask value */
  public String toString()
  {
    // Gives back the mask text as supplied, not the parsed segments.
    return Mask.toString();
  }
}
