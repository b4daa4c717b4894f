package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.util.Hashtable;
import java.util.Iterator;

/** This class maps allocated class names to entries holding their heap analysis index.
 * Key is a String representation of the class name; values are Entry objects.
 */

public class HeapCollectionClassTable extends Hashtable {
  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n" +
           "\n(C) Copyright Examplesoft 2004 All Rights Reserved.\n\n" +
   "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n@(#)18   1.3   bcm/src/java/com/welnomex/bcm/bootstrap/HeapCollectionClassTable.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:37\n";

  public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.HeapCollectionClassTable";
  private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);
  private static final int DEFAULT_ARRAY_SIZE = 1000;

  /**
   * Pairs a class name with its index. The index is fixed when the entry is created and never
   * changes.
   */
  private class Entry {
    private String AllocatedClassName;
    private int Index;

    public Entry(String className, int index) {
      String METHOD = "Entry(String className, int index)";
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, className, new Integer(index));
      }

      AllocatedClassName = className;
      Index = index;
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
      }
    }

    /**
     * ask the enabler whether heap analysis should be on for this entry's class,
     *    and pass the answer on to the enabler together with this entry's index.
     * @param e
     */
    protected void enable(HeapAnalysisEnabler e) {
      String METHOD = "enable(HeapAnalysisEnabler e)";
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, e);
      }

      boolean EnableFlag = e.shouldHeapAnalysisBeEnabledForClass(AllocatedClassName);
      e.enableHeapAnalysisForClass(Index, EnableFlag);
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
      }
    }
  }
  /**
   * The next index to hand out. Indexes run densely from 0 in the order names are first added. It
   * changes only inside the synchronized add.
   */
  private int NextIndex = 0;
  /**
   * Slot i holds the entry given index i. This lets getClassNameForIndex look up a name without
   * the hashtable or its lock.
   */
  private volatile Entry entryArray[] = new Entry[DEFAULT_ARRAY_SIZE];  // entries by index

  protected HeapCollectionClassTable() {
    String METHOD = "HeapCollectionClassTable()";
    if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
      TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
      TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }

  }

  protected HeapCollectionClassTable(int initialCapacity) {
    super(initialCapacity);
    String METHOD = "HeapCollectionClassTable(initialCapacity)";
    if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
      TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, new Integer(initialCapacity));
      TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }

  }

  /**
   *
   * @param allocatedClassName
   * @return the Index of the class indicated
   */
  public synchronized int add(String allocatedClassName) {
    String METHOD = "add(String allocatedClassName)";
    if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
      TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, allocatedClassName);
    }

    // Adding the same name again returns its existing index and uses up no new one. Hashtable
    // throws NullPointerException for a null name.
    Entry FoundEntry = (Entry) get(allocatedClassName);
    if (FoundEntry == null) {
      FoundEntry = new Entry(allocatedClassName, NextIndex++);
      put(allocatedClassName, FoundEntry);
      // Grows to 1.5 times the new index. For example, index 1000 gives 1500 slots.
      if (FoundEntry.Index >= entryArray.length) {
        Entry[] newEntryArray = new Entry[FoundEntry.Index + (FoundEntry.Index/2)];
        System.arraycopy(entryArray, 0, newEntryArray, 0, entryArray.length);
        // The old entries are copied before the volatile field is replaced, so lock-free readers
        // never see a partial array.
        entryArray = newEntryArray;
      }
      entryArray[FoundEntry.Index] = FoundEntry;
    }
    if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
      TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, FoundEntry.Index);
    }
    return FoundEntry.Index;
  }

  /**
   *
   * @param index
   * @return the name of the class indicated by the index
   */
  protected String getClassNameForIndex(int index) {
    String METHOD = "getClassNameForIndex(int index)";
    if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
      TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index));
    }

    String returnName = null;
    // An index that was never assigned, or one past the array, gives null. A negative index
    // throws.
    if (index < entryArray.length && entryArray[index] != null) {
        returnName = entryArray[index].AllocatedClassName;
    }
    if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
      TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnName);
    }
    return returnName;
  }

  /**
   * enable all entries in our HashTable appropriately, based on the enabler.
   * @param e
   */
  protected synchronized void enable(HeapAnalysisEnabler e) {
    String METHOD = "enable(HeapAnalysisEnabler e)";
    if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
      TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, e);
    }

    // The enabler callbacks run while this table's lock is held, so add calls from other threads
    // wait until the pass completes.
    Iterator Iter = this.values().iterator();
    while(Iter.hasNext()) {
      Entry NextEntry = (Entry) Iter.next();
      NextEntry.enable(e);
    }
    if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
      TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }
  }

  /** enable a single specific classname in our HashTable, based on the enabler.
   * @param className - class name to enable or disable
   * @param e
   */
  protected synchronized void enable(String className, HeapAnalysisEnabler e)
   {
      String METHOD = "enable(String className, HeapAnalysisEnabler e)";
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, className, e);
      }

      // A name that was never added is ignored.
      Entry EntryToEnable = (Entry) this.get(className);
      if(EntryToEnable != null){
        EntryToEnable.enable(e);
      }
      if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
        TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
      }

  }

}
