/*
 * Tests WeakRefHashMap. Keys are compared by identity, and an entry leaves once its key is garbage
 * collected. The registered listener is then told the entry's token and value; a plain put gives
 * token 0.
 */
package com.welnomex.bcm.utility;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** J15: the weak-key map. */
public class WeakRefHashMapTest {
    @Test
    public void keysByIdentityAndCollectedKeysLeaveWithNotice() throws Exception {
        WeakRefHashMap map = new WeakRefHashMap();
        final StringBuffer notices = new StringBuffer();
        map.registerListener(new WeakReferenceDeleteListener() {
            public void notifyKeyDeleted(long token, Object dataObject) {
                notices.append(token).append('=').append(dataObject).append(' ');
            }
        });
        // new String makes a distinct object, so the equal but separate key below finds nothing.
        String kept = new String("k");
        map.put(kept, "v1");
        assertEquals("v1", map.put(kept, "v2"));
        assertNull(map.get(new String("k")));
        assertEquals("v2", map.get(kept));
        map.putWithToken(new String("gone"), "data", 7);
        map.put(new String("gone too"), "plain");

        // Garbage collection is not guaranteed, so this repeats up to 50 times, 20 ms apart, until
        // both unreferenced keys are gone.
        for (int i = 0; i < 50 && map.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(1, map.size());
        assertTrue(map.containsKey(kept));
        assertTrue(notices.toString(), notices.toString().contains("7=data "));
        assertTrue(notices.toString(), notices.toString().contains("0=plain "));

        Set entries = map.entrySet();
        Map.Entry entry = (Map.Entry) entries.iterator().next();
        assertSame(kept, entry.getKey());
        assertEquals("v2", entry.getValue());
        assertEquals("v2", map.remove(kept));
        assertTrue(map.isEmpty());
    }
}
