package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton registry that gives instrumented classes and methods dense integer ids, which index
 * straight into two arrays. Registration and growth of each array run under that array's lock
 * object. Lookups by id read the volatile array reference without locking.
 */
public class BcmRoot
{

  public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\n\n(C) Copyright Example Corp. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n@(#)14   1.5.1.2   bcm/src/java/com/welnomex/bcm/bootstrap/BcmRoot.java, am_bcm, itcam6 5/31/05 13:51:50\n";
  
  /**
   * Trace component name of this class.
   */
  public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.BcmRoot";
  
  /**
   * Trace Logger used for method trace messages
   */
  private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger( TRACE_COMPONENT );
  
  
  /**
   * Initial size of the instrumentedClassArray.
   */
  private static final int INITIAL_INSTRUMENTED_CLASS_ARRAY_SIZE = 1000;

  /**
   * Initial size of the instrumentedMethodArray.
   */
  private static final int INITIAL_INSTRUMENTED_METHOD_ARRAY_SIZE = 5000;

  /**
   * The singleton instance of BcmRoot that is the root
   * for all of the data structures accessed by static
   * methods from injected code.
   * 
   * This is the singleton variable of this class.
   */
  private static BcmRoot theOneAndOnly;

  /**
   * Data structure used to store information about
   * instrumented classes, indexed via unique integers
   * assigned to each instrumented class as it is registered.
   * 
   * This data structure will be allocated on construction
   * of this class, and grown when needed.
   */
  private volatile InstrumentedClass[] instrumentedClassArray;

  /**
   * Data structure used to store information about
   * instrumented methods, indexed via unique integers
   * assigned to each instrumented method as it is registered.
   * 
   * This data structure will be allocated on construction
   * of this class, and grown when needed.
   */
  private volatile InstrumentedMethod[] instrumentedMethodArray;

  /**
   * Lock object used to synchronize updates to and growth of the
   * Instrumented class array.
   */
  private Object instrumentedClassArrayLockObject;

  
  /**
   * Lock object used to synchronize updates to and growth of the
   * Instrumented method array.
   */
  private Object instrumentedMethodArrayLockObject;
  
  /**
   * Next free index into the Instrumented Class array.
   */
  private int nextInstrumentedClassArrayIndex;

  /**
   * Next free index into the Instrumented Method array.
   */
  private int nextInstrumentedMethodArrayIndex;

  /**
   * HashMap used to find the class id for an instrumented class.
   */
  private HashMap allClassesHashMap;

  /**
   * Current include list. If null, then the include list is not used.
   */
  private String[] currentIncludeList;

  /**
   * Current exclude list. If null, then the exclude list is not used.
   */
  private String[] currentExcludeList;

  /**
   * When false, getIdForMethod passes a null signature to defineNewMethod, so registration goes by
   * method name alone.
   */
  private boolean useSignatureToIdentifyMethod;

  /**
   * Stays null until registerBcmEventWriter is called. While it is null, no class events are
   * written.
   */
  private BcmEventWriter eventWriter;
  
  /**
   * Incremented before it is returned, so the first value handed out is 1.
   */
  private int nextClassInstanceUniqueValue = 0;
  
  /**
   * Default constructor.
   * 
   * This constructor allocates the data structures for
   * BcmRoot.
   */
  private BcmRoot()
  {
    final String METHOD = "BcmRoot()";

    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD );

    // Both arrays grow by half when full. For classes that gives 1000, 1500, 2250 slots.
    instrumentedClassArray = new InstrumentedClass[ INITIAL_INSTRUMENTED_CLASS_ARRAY_SIZE ];
    instrumentedMethodArray = new InstrumentedMethod[ INITIAL_INSTRUMENTED_METHOD_ARRAY_SIZE ];
    instrumentedClassArrayLockObject = new Object();
    instrumentedMethodArrayLockObject = new Object();
    nextInstrumentedMethodArrayIndex = 0;
    nextInstrumentedClassArrayIndex = 0;

    allClassesHashMap = new HashMap();

    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD );

  }

  /**
   * The method used to get the single instance of BcmRoot.
   * @return BcmRoot
   */
  public static synchronized BcmRoot getBcmRoot()
  {
    // Creates the instance on the first call. Every later call returns that same object.
    if ( theOneAndOnly == null )
    {
      theOneAndOnly = new BcmRoot();
    }

    return theOneAndOnly;

  }

  /**
   * The method used to register a class with the data structures used
   * throughout the instrumented byte code.
   * 
   * @param className Name of the class that is being registered, in fully
   *           qualified form, as a '/ ' delimited string.
   * @param classInstanceUniqueValue Value distinguishing this instance of the class.
   * @return Unique integer classId for the registered class.
   */
  public int registerInstrumentedClass(String className, int classInstanceUniqueValue)
  {
    final String METHOD = "registerInstrumentedClass(String className, int classInstanceUniqueValue)";

    // Checking the level first avoids boxing arguments and building arrays for trace calls that
    // would be discarded.
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, className, new Integer(classInstanceUniqueValue) );

    int iReturn = -1;

    // Allocate a new instrumented class object
    InstrumentedClass NewInstrumentedClass = new InstrumentedClass( className, classInstanceUniqueValue );

    // And determine if this class is already known
    synchronized ( instrumentedClassArrayLockObject )
    {

      //
      // Find to see if the class is in the hash list
      //
      InstrumentedClass FoundInstrumentedClass
        = (InstrumentedClass) allClassesHashMap.get( NewInstrumentedClass );

      //
      // See if we need to allocate a new entry or not
      //
      if ( FoundInstrumentedClass == null )
      {

        //
        // Not found, so we have to add it.
        //
        
        // See if the allocated class array is large enough
        if ( nextInstrumentedClassArrayIndex >= instrumentedClassArray.length )
        {

          // Allocate a bigger array and copy the current entries into it
          InstrumentedClass[] NewClassArray = new InstrumentedClass[instrumentedClassArray.length
              + instrumentedClassArray.length / 2];
          // The copy is finished before the volatile field is replaced. Unlocked readers therefore
          // see either the old array or a complete new one.
          System.arraycopy( instrumentedClassArray, 0, NewClassArray, 0, instrumentedClassArray.length );
          // The filter is set before the entry enters the map and the array, so a class is never
          // reachable with unset lists. Its id is its array slot and is never reused, even after
          // removeClass.
          instrumentedClassArray = NewClassArray;
        }

        // Initialize the include and exclude list here.
        NewInstrumentedClass.setFilter( currentIncludeList, currentExcludeList );

        // Add to the indexed list of instrumented classes
        allClassesHashMap.put( NewInstrumentedClass, NewInstrumentedClass );

        // Add to the instrumented class array
        instrumentedClassArray[nextInstrumentedClassArrayIndex] = NewInstrumentedClass;

        // Tell the instrumented class object what the class id is.
        NewInstrumentedClass.setClassId( nextInstrumentedClassArrayIndex );

        // Set the return class id.
        iReturn = nextInstrumentedClassArrayIndex;

        // Keep track of the number of classes indexed.
        nextInstrumentedClassArrayIndex++;

      }
      else
      {

        // The map is keyed by the InstrumentedClass object itself. A second registration that
        // matches an existing key gets the existing id and creates no new slot.
        iReturn = FoundInstrumentedClass.getClassId();

      }

    }

    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, iReturn );

    return iReturn;
  }

  /**
   * The method used to register a method with the data structures used
   * throughout the instrumented byte code.
   * 
   * @param classId The unique, integer classId that identifies the
   *           <code>InstrumentedClass</code> object in the
   *           <code>InstrumentedClassArray</code>.
   * @param methodName The name of the method being registered.
   * @param methodSignature A parsable form of the method's signature.
   * @return Unique integer methodId for the registered method.
   */
  public int getIdForMethod(int classId, String methodName, String methodSignature)
  {

    final String METHOD = "getIdForMethod(int classId, String methodName, String methodSignature";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Object[] {new Integer(classId),
            methodName, methodSignature} );
  
    int iReturn = -1;


    try
    {

      // An id that is negative or beyond the array throws IndexOutOfBoundsException. That is
      // caught below, so the method returns -1. An empty slot also returns -1.
      InstrumentedClass theClass = instrumentedClassArray[classId];

      if ( theClass != null )
      {

        //
        // The method signature is ignored unless methods are
        // identified by their signature.
        //
        if ( !useSignatureToIdentifyMethod )
          methodSignature = null;

        // Create the new instrumented method object, and register with
        // its owner class.
        InstrumentedMethod theNewMethod =
            theClass.defineNewMethod( methodName, methodSignature );

        iReturn = theNewMethod.getMethodId();

        // A negative id from defineNewMethod means the method has no slot yet. Otherwise the id it
        // already holds is returned and nothing else is allocated.
        if ( iReturn < 0 )
        {

          // Serialize all registration functions to simplify test/add logic
          synchronized ( instrumentedMethodArrayLockObject )
          {

            // Another thread registering the same method may have given it its slot meanwhile.
            iReturn = theNewMethod.getMethodId();
            if ( iReturn < 0 )
            {

              // See if we need to expand the instrumented method array
              if ( nextInstrumentedMethodArrayIndex
                  >= instrumentedMethodArray.length )
              {

                // Allocate a bigger array and copy the current entries into it
                InstrumentedMethod[] NewMethodArray = new InstrumentedMethod[instrumentedMethodArray.length
                    + instrumentedMethodArray.length / 2];
                // Growth here follows the class array: 5000, 7500, 11250 slots. Copying completes
                // before the volatile write publishes the new array.
                System.arraycopy( instrumentedMethodArray, 0, NewMethodArray, 0,
                    instrumentedMethodArray.length );
                instrumentedMethodArray = NewMethodArray;
              }

              // Add it to the static method registry
              instrumentedMethodArray[nextInstrumentedMethodArrayIndex] =
                  theNewMethod;

              // Register the method with this new object with the static list.
              theNewMethod.setMethodId( nextInstrumentedMethodArrayIndex );

              // The method id equals its slot in instrumentedMethodArray and increases by one with
              // each new method.
              iReturn = nextInstrumentedMethodArrayIndex;
              // Keep track of the number of methods registered.
              nextInstrumentedMethodArrayIndex++;
            }

          }
        }
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }

    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, iReturn );

    return iReturn;
    
  }

  /**
   * Set the current include and exclude list. May be called at any time. Will
   * be synchronized with the use of this data. Resets the filtering status of
   * all previously defined instrumented classes.
   */
  public void setIncludeExcludeList(String[] il, String[] el)
  {

    final String METHOD = "setIncludeExcludeList( String il[], String el[] )";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, il, el );
      
    
    // Save the new lists
    if ( il != null )
    {
      // The '/' delimiters are replaced with '.', so "com/foo/Bar" is stored as "com.foo.Bar". A
      // null argument turns that list off.
      currentIncludeList = new String[il.length];

      for (int i = 0; i < il.length; i++)
      {
        // change the delimiter from / to . for the class names
        currentIncludeList[i] = il[i].replace( '/', '.' );
      }
    }
    else
      currentIncludeList = null;

    if ( el != null )
    {
      currentExcludeList = new String[el.length];

      for (int i = 0; i < el.length; i++)
      {
        // change the delimiter from / to . for the class names
        currentExcludeList[i] = el[i].replace( '/', '.' );
      }
    }
    else
      currentExcludeList = null;

    // and tell each instrumented class about the new include/exclude lists
    synchronized ( instrumentedClassArrayLockObject )
    {
      // serialize this with any registration
      for (int i = 0; i < nextInstrumentedClassArrayIndex; i++)
      {
        // Slots cleared by removeClass are skipped. Classes registered later pick up the current
        // lists in registerInstrumentedClass.
        if ( instrumentedClassArray[i] != null )
          instrumentedClassArray[i].setFilter( currentIncludeList,
                                               currentExcludeList );
      }
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD );

  }

  /**
   * Determine if the specific method is to be filtered out.
   * 
   * @param methodId - id of the method to check
   * @return true if filtered out, on include/exclude lists, false if not
   */
  public boolean isMethodFilteredOut(int methodId)
  {
    final String METHOD = "isMethodFilteredOut(int methodId)";
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
      TraceLogger.entry( LogLevel.DEBUG_MAX, this, METHOD, new Integer( methodId ) );
    
    boolean bReturn = false;

    try
    {
      // An unknown, removed or out-of-range id counts as not filtered out.
      InstrumentedMethod theMethod = instrumentedMethodArray[methodId];

      if ( theMethod != null )
      {
        bReturn = theMethod.isFilteredOut();
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
      // Failing open means an unresolvable id still gets its normal instrumented behaviour.
      bReturn = false;
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
      TraceLogger.exit( LogLevel.DEBUG_MAX, this, METHOD );
    
    return bReturn;
  }

  public void writeClassEventForMethod(int methodId)
  {
    final String METHOD = "writeClassEventForMethod(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
      TraceLogger.entry( LogLevel.DEBUG_MAX, this, METHOD, new Integer( methodId )  );
      
    try
    {
      // Nothing is written for an empty slot, a method with no owning class, or when no event
      // writer is registered.
      if (instrumentedMethodArray[methodId] != null)
      {
        InstrumentedClass ic = instrumentedMethodArray[methodId].getOwningClass();
        
        if( ic != null )
        {
          if( eventWriter != null )
          {
            ic.sendClassEvent( eventWriter );
          }
        }
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MAX ) )
      TraceLogger.exit( LogLevel.DEBUG_MAX, this, METHOD );
  }

  /**
   * Sends an event for every instrumented class that has been registered.
   */
  public static void sendAllClassEvents()
  {
    final String METHOD = "sendAllClassEvents()";
    
    // There is no `this` in a static method, so the trace calls pass the BcmRoot class object.
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, BcmRoot.class, METHOD );
    
    // Get the bcm root
    getBcmRoot();
    
    // And resend the class event of every registered class
    if( theOneAndOnly.eventWriter != null )
    {
      // Holding the lock keeps the array from being grown or changed by registration or removal
      // during the loop.
      synchronized( theOneAndOnly.instrumentedClassArrayLockObject )
      {
        // The loop runs over the whole capacity, not only the used slots. Unused and removed slots
        // are null and get skipped.
        int iNumClasses = theOneAndOnly.instrumentedClassArray.length;
        
        for( int i = 0; i < iNumClasses; i++ )
        {
          if( theOneAndOnly.instrumentedClassArray[i] != null )
          {
            // The sent state is reset before each send, so every registered class is sent again by
            // this call.
            theOneAndOnly.instrumentedClassArray[i].resetClassEventSent();
            theOneAndOnly.instrumentedClassArray[i].sendClassEvent( theOneAndOnly.eventWriter );
          }
        }
      }      
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, BcmRoot.class, METHOD );    
  }
  
  /**
   * Obtains the class name for a specific method ID
   * 
   * @param methodId
   *          Id of the method to get the class name for
   * @return Fully qualified name of the class (ex: com.welnomex.bcm.bootstrap.BcmRoot)
   */
  public String getClassNameForMethodId (int methodId)
  {
    final String METHOD = "getClassNameForMethodId(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( methodId ) );      
    
    try
    {
      // An empty slot or an out-of-range id returns null. Callers must handle null.
      if (instrumentedMethodArray[methodId] != null)
      {      
        String returnString = instrumentedMethodArray[methodId].getOwningClass().getName();

        if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
          TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, returnString );

        return returnString;
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, null );      
    
    return null;
  }
  
  /**
   * Obtains the method name for a specific method id
   * 
   * @param methodId
   *          Id of the method to get the method name for
   * @return Name of the method
   */
  public String getMethodNameForMethodId (int methodId)
  {
    final String METHOD = "getMethodNameForMethodId(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( methodId ) );       
    
    try
    {
      if (instrumentedMethodArray[methodId] != null)
      {  
        String returnString = instrumentedMethodArray[methodId].getName();
        
        if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
          TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, returnString );          
        return returnString;
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, null ); 
    return null;
  }

  public String getMethodSignatureForMethodId (int methodId)
  {
    final String METHOD = "getMethodSignatureForMethodId(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( methodId ) );  
    
    try
    {
      if (instrumentedMethodArray[methodId] != null)
      {  
        String returnString = instrumentedMethodArray[methodId].getSignature();      
        
        if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
          TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, returnString );        
        return returnString;      
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, null );    
    
    return null;
  }

  public void removeClass(int classId, InstrumentedClass classToRemove )
  {
    final String METHOD = "removeClass(int classId, InstrumentedClass classToRemove)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( classId ), classToRemove );
      
    synchronized ( instrumentedClassArrayLockObject )
    {
      // The class is dropped from the map before its slot is cleared. A later registration of an
      // equal class gets a fresh id, because the index counter is not decremented.
      allClassesHashMap.remove( classToRemove );
      try
      {
        instrumentedClassArray[classId] = null;
      }
      catch (IndexOutOfBoundsException e)
      {
        if ( TraceLogger.isLogging( LogLevel.ERROR ) )
          TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
      }      
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD );      
  }

  public void removeMethod(int methodId)
  {
    final String METHOD = "removeMethod(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( methodId ) );      
    
    try
    {
      // The id is not reused. Lookups on it afterwards return null or false.
      instrumentedMethodArray[methodId] = null;
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, this, METHOD, e );
    }    
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD );     
  }

  public static void registerClass(Class theClass, int classId)
  {
    final String METHOD = "registerClass(Class theClass, int classId)";

    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, BcmRoot.class, METHOD, theClass, new Integer( classId ) );
    
    try
    {
      // This reads theOneAndOnly directly, so getBcmRoot must already have been called. A classId
      // out of range is logged and ignored.
      InstrumentedClass IC = theOneAndOnly.instrumentedClassArray[classId];
      
      if( IC != null )
        IC.register( theClass );
    }
    catch (IndexOutOfBoundsException e)
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exception( LogLevel.ERROR, BcmRoot.class, METHOD, e );
    }  
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, BcmRoot.class, METHOD );         
  }

  public void registerBcmEventWriter (BcmEventWriter newEventWriter)
  {
    // A null argument turns class event writing off.
    eventWriter = newEventWriter;
  }
  
  protected BcmEventWriter getEventWriter()
  {
    return eventWriter;
  }

  public void setUseSignatureToIdentifyMethod(boolean b)
  {
    useSignatureToIdentifyMethod = b;
  }

  public InstrumentedClass getInstrumentedClassForMethodId(int methodId)
  {
    final String METHOD = "getInstrumentedClassForMethodId(int methodId)";
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.entry( LogLevel.DEBUG_MIN, this, METHOD, new Integer( methodId ) );     
    
    try
    {
      if( instrumentedMethodArray[ methodId ] != null )
      {
        InstrumentedClass IC = instrumentedMethodArray[ methodId ].getOwningClass();

        if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
          TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, IC );
        return IC;
      }
    }
    catch( IndexOutOfBoundsException e )
    {
      if ( TraceLogger.isLogging( LogLevel.ERROR ) )
        TraceLogger.exit( LogLevel.ERROR, this, METHOD, e );
    }
    
    if ( TraceLogger.isLogging( LogLevel.DEBUG_MIN ) )
      TraceLogger.exit( LogLevel.DEBUG_MIN, this, METHOD, null );
    return null;
  }
  
  public synchronized int getNextClassInstanceUniqueValue()
  {
    // Synchronized on this instance so concurrent callers never receive the same value.
    return ++nextClassInstanceUniqueValue;
  }
  
  
  /**
   * The iterator holds the class-array lock only while it searches for the next element, never
   * between calls. Classes registered past curIndex during iteration can still be returned.
   */
  private class InstrumentedClassIterator implements Iterator
  {

    /**
     * This is the next array slot to examine. It only moves forward, so each slot is visited at
     * most once.
     */
    int curIndex = 0;
    Object NextToReturn = null;
    
    public boolean hasNext()
    {
      // The found element is cached in NextToReturn, so repeated hasNext calls do not advance past
      // it.
      return getNextToReturn() != null;
    }

    public Object next()
    {
      Object returnObject = getNextToReturn();
      // The cache is cleared so the next call searches on from curIndex. Once the classes are used
      // up, next returns null.
      NextToReturn = null;
      return returnObject;
    }
    
    public void remove()
        throws UnsupportedOperationException
    {
      // Removal through the iterator is not supported. Entries leave the registry only through
      // removeClass.
      throw new UnsupportedOperationException();
    }
    

    private Object getNextToReturn()
    {
      
      // have we already set?
      if ( NextToReturn != null )
      {
        return NextToReturn;
      }
      
      // No, so find the next instrumented class object to return
      synchronized ( instrumentedClassArrayLockObject )
      {
        // Serialize with registration to simplify iterator implementation 
        while ( curIndex < nextInstrumentedClassArrayIndex && NextToReturn == null )
        {
          if ( instrumentedClassArray[curIndex] != null )
          {
            // When getInstrumentedClass returns null, NextToReturn stays null, so the loop
            // continues and that slot is skipped.
            NextToReturn = instrumentedClassArray[curIndex].getInstrumentedClass();
          }

          curIndex++;
        }
        
        return NextToReturn;
        
      }

    }
  }
  
  
  /**
   * Public method used to iterate through all of the instrumented
   * classes.
   * 
   * @return Iterator over the registered instrumented classes
   */
  public Iterator getInstrumentedClassIterator()
  {
  
    return new InstrumentedClassIterator();
    
  }
}
