package com.welnomex.bcm.utility;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////
// Class: WeakRefHashMap
// <P>
// This class is a hash map that stores values referenced by a set of weak
// reference object keys.
///////////////////////////////////////////////////////////////////////////////

public class WeakRefHashMap implements Map
{
    /**
     * Keys are matched by identity, not equals(), so two distinct new String("a") objects are
     * separate keys. Entries whose key was collected leave only through clearDeletedEntries, the
     * entrySet sweep, remove or clear.
     */
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.utility.WeakRefHashMap";
    private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);
    
    // Static data members
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n@(#)46   1.5   bcm/src/java/com/welnomex/bcm/utility/WeakRefHashMap.java, am_bcm, itcam6, 20060629093032 8/31/05 10:54:44\n";
    

    // The static member class that stores the weak reference information.  This can be compared by 
    // memory location and/or by its key object.
    public static class ReferenceObject extends WeakReference
    {
        /**
         * Token and DataObject are what listeners receive after the key is collected. The
         * one-argument constructor leaves them 0 and null.
         */
        private int  Token;          // the token used to identify the entity
        private Object DataObject;         // The data object stored with this reference
        private long UniqueValue;    // The value used for hash comparison
        
        public ReferenceObject(Object _key,
                               ReferenceQueue _TheReferenceQueue,
                               int            _Token,           // Passed to the delete listeners so they can
                                                                // identify which entry was removed
                               Object         _DataObject)     // The data to be stored with this reference
        {
            // Registering the queue lets the garbage collector enqueue this object some time after
            // the key is cleared, which is how clearDeletedEntries finds it.
            super(_key, _TheReferenceQueue);
        
            final String METHOD = "ReferenceObject(Object _key, ReferenceQueue _TheReferenceQueue, int _Token, Object _DataObject)";
            boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
            if (isTracing) 
            {
                 Object[] parm = {_key, _TheReferenceQueue, new Integer(_Token), _DataObject};
                 TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, parm);
            }

            // The identity hash must be taken from _key here. get() returns null once the key is
            // cleared, yet HashMap still needs the same hash to find and remove this entry.
            Token = _Token;
            DataObject = _DataObject;
            
            // Create a unique value for this object.  This is the real memory identifier,
            // so that the unique hash code created for this object (which is based on the 
            // object it's referencing) is not duplicated.
            UniqueValue = System.identityHashCode(_key);
            
            if (isTracing)
            {
                TraceLogger.log(LogLevel.DEBUG_MAX, this, METHOD, "UniqueValue = " + UniqueValue);
                TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
            }
            return;
        }

        /**
         * Changes only what listeners receive. The value mapped in the hash map is untouched.
         */
        public void setDataObject(Object _DataObject)
        {
            DataObject = _DataObject;
        }
        
        /**
         * Probe constructor with no queue, used by get, containsKey and remove. It is never
         * enqueued, and Token and DataObject stay 0 and null.
         */
        public ReferenceObject(Object _key)
        {
            super(_key);
        
            final String METHOD = "ReferenceObject(Object _key)";
            boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
            if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _key);

            // Create a unique value for this object.  This is the real memory identifier,
            // so that the unique hash code created for this object (which is based on the 
            // object it's referencing) is not duplicated.
            UniqueValue = System.identityHashCode(_key);

            if (isTracing)
            {
                TraceLogger.log(LogLevel.DEBUG_MAX, this, METHOD, "UniqueValue = " + UniqueValue);
                TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
            }
            return;
        }
                
        /**
         * identityHashCode returns an int, so the cast loses nothing. The value stays fixed after
         * the key is collected, so the HashMap bucket stays the same.
         */
        public int hashCode()
        {
            // The hash index is the identity hash code of the referenced object.
            return (int)UniqueValue;
        }
        
        public boolean equals(Object _Other)
        {
            final String METHOD = "equals(Object _Other)";
            boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
            if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _Other);
            
            boolean bReturn = false;
            
            if (_Other instanceof ReferenceObject)
            {
                // This also has to be a ReferenceObject
                ReferenceObject OtherReferenceObject = (ReferenceObject) _Other;
                
                // Compare these by the identity of their referenced keys, or if the keys are no longer
                // available, by their unique identifier.
                Object Key = this.get();
                // If only one side has been cleared, the result is false. When both are null, only
                // the saved identity hashes are compared, so two collected keys with the same
                // identity hash compare equal.
                Object OtherKey = OtherReferenceObject.get();
                if (Key == null && OtherKey == null)
                {
                    // We must do this based on the identifier
                    bReturn = (this.UniqueValue == OtherReferenceObject.UniqueValue);
                }
                else
                {
                    // Compare the referenced keys by identity
                    bReturn = (Key == OtherKey);
                }
            }
            if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
            return bReturn;
        }
    }

    private        ReferenceQueue TheReferenceQueue; // Weak reference queue on which the deleted references are registered
    private        HashMap        TheHashMap;        // The hash map used to implement the weak reference map
    /**
     * Keyed by the listener itself, so registering the same listener twice keeps one entry and one
     * removeListener call drops it.
     */
    private        HashMap        Listeners;         // The listeners set (Map used for dynamic addition/removal)
    /**
     * When false, queries skip polling the queue, and entrySet keeps entries whose key is gone,
     * returning them with a null key.
     */
    private        boolean        autoDelete;        // Flag indicating if deleted entries are to be automatically checked for when using
                                                     // a subset of operations.
        
    // A reference class to get the values of the Map stored as data
    private class MapEntry implements Map.Entry
    {
        private Object data;            // The data of the entry that should be returned
        /**
         * This is a strong reference, so while the returned entry is held its key cannot be
         * collected. It can be null if the key was cleared before the entry was built.
         */
        private Object actualKeyObject; // The actual object being referenced, captured at creation
        private int    HashValue;       // The hash value of the stored entry
    
        private MapEntry(ReferenceObject _key, Object _data)
        {
            final String METHOD = "MapEntry(ReferenceObject _key, Object _data)";
            boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
            if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _key, _data);
            
            data           = _data;
            actualKeyObject = _key.get();
            
            // Store the reference object's hash value because we may not be able to get its key 
            // later (nulled) and the reference may not also be valid ( also nulled )
            HashValue = _key.hashCode();
            
            if (isTracing)
            {
                TraceLogger.log(LogLevel.DEBUG_MAX, this, METHOD, "HashValue = " + HashValue);
                TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
            }
            
            return;
        }
        
        public Object getKey()
        {
            return actualKeyObject;
        }
        
        public Object getValue()
        {
            return data;
        }
    
        /**
         * equals() is not overridden, so entries compare by object identity and each one built by
         * entrySet stays distinct in the returned HashSet even when two share a hash.
         */
        public int hashCode()
        {
            return HashValue;
        }
        
        public Object setValue(Object _value) throws UnsupportedOperationException
        {
            // This cannot do anything.
            throw new UnsupportedOperationException();
        }
        
        public String toString()
        {
            StringBuffer SB = new StringBuffer();
            // A null value makes data.toString() throw. The catch then replaces the whole text,
            // key included, instead of letting toString fail.
            try
            {
                if (actualKeyObject != null)
                {
                    SB.append("Key = <" + actualKeyObject.toString() + "> ");
                }
                else
                {
                    SB.append("Key = <null> ");
                }
                
                SB.append("Value = <" + data.toString() + ">");
            }
            catch (Throwable _Ex)
            {
                SB = new StringBuffer("Key, Value unknown because of exception " + _Ex.toString());
            }
            return SB.toString();
        }
    }
    

    public WeakRefHashMap()
    {
        final String METHOD = "WeakRefHashMap()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MIN);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);

        TheReferenceQueue = new ReferenceQueue();
        TheHashMap        = new HashMap();
        Listeners         = new HashMap();
        autoDelete        = true;
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
        return;
    }

    public WeakRefHashMap(int InitialCapacity)
    {
        final String METHOD = "WeakRefHashMap(int InitialCapacity)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MIN);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, new Integer(InitialCapacity));
        
        TheReferenceQueue = new ReferenceQueue();
        // InitialCapacity sizes only the entry map. HashMap rejects a negative value with
        // IllegalArgumentException.
        TheHashMap        = new HashMap(InitialCapacity);
        Listeners         = new HashMap();
        autoDelete        = true;

        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
        return;
    }
    
    // Method to check the reference queue and remove entries that we should now delete automatically,
    // so that the client (which typically won't know that the key is no longer valid) doesn't think that
    // there is still a valid key in the hash.   
    protected void clearDeletedEntries()
    {
        final String METHOD = "clearDeletedEntries()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MIN);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);

        // Pull off all references queued onto the reference queue.
        ReferenceObject WeakReferenceRemoved = null;
        // Only references built with this map's queue arrive here. Each entry is removed before
        // listeners are told of it.
        while ( (WeakReferenceRemoved = (ReferenceObject)TheReferenceQueue.poll()) != null )
        {
            // This entry has just been removed off the queue, which means that it is an entry that must
            // be removed from the hash map.
            TheHashMap.remove(WeakReferenceRemoved);
            
            // And now we must inform the listeners of the event.
            Iterator ListenerIterator = Listeners.values().iterator();
            // Every listener is told of every polled reference, even when remove found no entry,
            // as after clear(). A listener that throws stops the loop, and references still queued
            // wait for the next call. Registering or removing a listener inside notifyKeyDeleted
            // changes Listeners mid-iteration, which HashMap's fail-fast iterator may reject.
            while (ListenerIterator.hasNext())
            {
                WeakReferenceDeleteListener NextListener = (WeakReferenceDeleteListener) (ListenerIterator.next());
                // Token is an int widened to the listener's long parameter. It is 0 for entries
                // stored with put.
                NextListener.notifyKeyDeleted(WeakReferenceRemoved.Token, WeakReferenceRemoved.DataObject);
            }
        }
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
        return;
    }
    
    public int size()
    {
        final String METHOD = "size()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD);

        // Polling first keeps enqueued keys out of the count. Keys collected but not yet enqueued
        // are still counted.
        if (autoDelete) clearDeletedEntries();        
        int iReturn = TheHashMap.size();

        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, iReturn);
        return iReturn;
    }

    public boolean isEmpty()
    {
        final String METHOD = "isEmpty()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD);

        if (autoDelete) clearDeletedEntries();
        boolean bReturn = TheHashMap.isEmpty();
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
        return bReturn;
    }

    public boolean containsKey(Object key)
    {
        final String METHOD = "containsKey(Object key)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, key);

        if (autoDelete) clearDeletedEntries();
        // A null key probes with identity hash 0.
        ReferenceObject RefObj = new ReferenceObject(key);
        boolean bReturn = TheHashMap.containsKey(RefObj);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
        return bReturn;
    }

    public boolean containsValue(Object value)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public Object get(Object key)
    {
        final String METHOD = "get(Object key)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, key);

        if (autoDelete) clearDeletedEntries();
        ReferenceObject RefObj = new ReferenceObject(key);
        Object returnObject = TheHashMap.get(RefObj);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject);
        return returnObject;
    }

    public Object put(Object key, Object value)
    {
        // If the key is already present, HashMap keeps the existing ReferenceObject, so its token
        // and DataObject stay those of the first put and only the mapped value changes. The queue
        // is not polled here.
        final String METHOD = "put(Object key, Object value)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, key, value);

        // Retain a reference to the data and create a reference to the key
        // object in the weak reference (and tell it to put itself on the reference queue
        // once deleted).
        Object returnObject = TheHashMap.put(new ReferenceObject(key, TheReferenceQueue, 0, value), value);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject);
        return returnObject;
    }

    // This method allows the caller to provide their own reference object, which is stored
    // as the key in the hash map.
    public Object put(ReferenceObject _RefObj, Object _value)
    {
        // The caller's reference is stored as is. It is enqueued only if it was built with
        // getReferenceQueue(); otherwise its entry leaves only through remove, clear or the
        // entrySet sweep. _value is not copied into its DataObject.
        final String METHOD = "put(ReferenceObject _RefObj, Object value)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _RefObj, _value);
                
        // Store the data under the caller's reference object.
        Object returnObject = TheHashMap.put(_RefObj, _value);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject);
        return returnObject;
    }
    

    // Stores the entry with a token that is passed to the delete listeners once the key
    // has been cleared and the entry removed.
    public void putWithToken(Object key, Object value, int _Token)
    {
        // For a key already present the earlier token is kept, as in put.
        final String METHOD = "putWithToken(Object key, Object value, int _Token)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[]{key, value, new Integer(_Token)});
        
        // Retain a reference to the data and create a reference to the key
        // object in the weak reference (and tell it to put itself on the reference queue
        // once deleted).
        TheHashMap.put(new ReferenceObject(key, TheReferenceQueue, _Token, value), value);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
        return;
    }

    // Registers a delete listener to be notified when someone's weak reference is deleted by the weak reference 
    // queue system.
    public void registerListener(WeakReferenceDeleteListener _NewListener)
    {
        final String METHOD = "registerListener(WeakReferenceDeleteListener _NewListener)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NewListener);
        
        Listeners.put(_NewListener, _NewListener);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
        return;
    }

    // Removes a previously registered delete listener.
    public void removeListener(WeakReferenceDeleteListener _NewListener)
    {
        final String METHOD = "removeListener(WeakReferenceDeleteListener _NewListener)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, _NewListener);
        
        Listeners.remove(_NewListener);
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
        return;
    }

    public Object remove(Object key)
    {
        final String METHOD = "remove(Object key)";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, key);
        
        // Queued deletions are not processed here
        Object returnObject = TheHashMap.remove(new ReferenceObject(key));
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, returnObject);
        return returnObject;
    }

    // Not supported.
    public void putAll(Map t) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        // References of entries dropped here that are already queued or enqueued later still reach
        // listeners on a later poll.
        final String METHOD = "clear()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD);
        
        // Only the hash map is cleared; references already on the queue stay there.
        TheHashMap.clear();
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
        return;
    }

    // Not supported.
    public Set keySet()
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    // Not supported.
    public Collection values()
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public synchronized Set entrySet()
    {
        final String METHOD = "entrySet()";
        boolean isTracing = TraceLogger.isLogging(LogLevel.DEBUG_MAX);
        if (isTracing) TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD);
        
        // Returns only valid entries.
        if (autoDelete) clearDeletedEntries();
        // The result is a snapshot of new MapEntry objects. Later map changes do not show in it,
        // and its entries hold their keys strongly.
        HashSet    ReturnSet     = new HashSet();
        Set        HashTableSet  = TheHashMap.entrySet();
        if (HashTableSet != null)
        {
            Iterator Iter = HashTableSet.iterator();
            while (Iter.hasNext()) {
                Map.Entry NextMapEntry = (Map.Entry)Iter.next();
                try {
                    ReferenceObject KeyReference = (ReferenceObject) NextMapEntry.getKey();
                    // Entries removed here notify no listener; only clearDeletedEntries does that.
                    // With autoDelete off, such entries are returned with a null key.
                    if (KeyReference.get() == null && autoDelete)
                    {
                        // This reference has been deleted and we have asked for autoDeletion, so its
                        // okay to remove this item from the map.
                        Iter.remove();
                    }
                    else
                    {
                        // Create a MapEntry to hold the key value, but do it with the Data Object
                        // so that when the caller calls getValue on the map entry, they get back the 
                        // data object.
                        MapEntry NewMapEntry = new MapEntry(KeyReference, NextMapEntry.getValue());
                        ReturnSet.add(NewMapEntry);
                    }
                }
                catch (IllegalArgumentException _Ex)
                {
                    if (TraceLogger.isLogging(LogLevel.ERROR)) TraceLogger.exception( LogLevel.ERROR, this, METHOD, _Ex );
                    continue;
                }                
            }
        }
        
        if (isTracing) TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, ReturnSet);
        return ReturnSet ;
    }

    // getter for deletion reference queue, as this is a required input parameter for the creation of 
    // the weak references
    public ReferenceQueue getReferenceQueue()
    {
        return TheReferenceQueue;
    }

    /**
     * A subclass that turns this off must call clearDeletedEntries itself; otherwise nothing here
     * drains the queue.
     */
    protected void setAutoDelete(boolean _autoDelete)
    {
        autoDelete = _autoDelete;
    }

}
