/*
 * Exercises the BcmRoot registry: registering classes and methods and resolving method ids back to
 * names, the answers for unknown ids, and growth to thousands of ids. It also covers the
 * include/exclude filter and the class load and unload events sent to a registered BcmEventWriter.
 * The root comes from getBcmRoot and is shared by every test, so each test uses its own class
 * names and the @After method resets the writer, filter and signature mode. The writer records
 * each event as text in a blocking queue and answers load events with the accept flag.
 */
package com.welnomex.bcm.bootstrap;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** J11: the registry of instrumented classes and methods. */
public class BcmRootTest {
    /** Loaded through a throw-away loader for the unload event. */
    public static class Victim {
    }

    private final BcmRoot root = BcmRoot.getBcmRoot();
    /**
     * A blocking queue lets the unload test wait with a timeout for an event that appears only
     * after garbage collection.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private boolean accept = true;

    private final BcmEventWriter writer = new BcmEventWriter() {
        public boolean writeClassLoadEvent(InstrumentedClass ic, Object[] methods) {
            events.add("load " + ic.getName() + " " + methods.length);
            // Returning accept lets a test make the root see a refused load event.
            return accept;
        }

        public boolean writeClassUnloadEvent(InstrumentedClass ic, Object[] methods) {
            events.add("unload " + ic.getName() + " " + methods.length);
            return true;
        }
    };

    @After
    public void reset() {
        // Clearing the writer, the filter and the signature mode keeps one test's settings from
        // reaching the next through the shared root.
        root.registerBcmEventWriter(null);
        root.setIncludeExcludeList(null, null);
        root.setUseSignatureToIdentifyMethod(false);
    }

    private int register(String className) {
        return root.registerInstrumentedClass(className, root.getNextClassInstanceUniqueValue());
    }

    @Test
    public void registersClassesAndMethodsAndResolvesThem() {
        root.setUseSignatureToIdentifyMethod(true);
        int unique = root.getNextClassInstanceUniqueValue();
        int c = root.registerInstrumentedClass("j11.reg.A", unique);
        // The same name with the same unique value gives back the same class id, while a fresh
        // unique value gives a new id.
        assertEquals(c, root.registerInstrumentedClass("j11.reg.A", unique));
        assertTrue(c != register("j11.reg.A"));
        // With signatures on, two overloads of run get different ids, and asking again for "()V"
        // returns its first id.
        int m1 = root.getIdForMethod(c, "run", "()V");
        int m2 = root.getIdForMethod(c, "run", "(I)V");
        assertTrue(m1 >= 0 && m2 != m1);
        assertEquals(m1, root.getIdForMethod(c, "run", "()V"));
        assertEquals("j11.reg.A", root.getClassNameForMethodId(m2));
        assertEquals("run", root.getMethodNameForMethodId(m2));
        assertEquals("(I)V", root.getMethodSignatureForMethodId(m2));

        // With signatures off, methods are keyed by name alone, so "(J)V" maps to the id made for
        // "()V" and no signature is stored.
        root.setUseSignatureToIdentifyMethod(false);
        int byName = root.getIdForMethod(c, "stop", "()V");
        assertEquals(byName, root.getIdForMethod(c, "stop", "(J)V"));
        assertNull(root.getMethodSignatureForMethodId(byName));
    }

    @Test
    public void unknownIdsGiveEmptyAnswers() {
        // A negative class id and one beyond every registered class both give -1 rather than an
        // exception.
        assertEquals(-1, root.getIdForMethod(-1, "m", "()V"));
        assertEquals(-1, root.getIdForMethod(Integer.MAX_VALUE, "m", "()V"));
        assertNull(root.getClassNameForMethodId(Integer.MAX_VALUE));
        assertNull(root.getMethodNameForMethodId(-1));
        assertNull(root.getInstrumentedClassForMethodId(-1));
        // An unknown method id also answers null for each name and is not filtered out.
        assertFalse(root.isMethodFilteredOut(-1));
    }

    @Test
    public void arraysGrowAndKeepEarlierEntries() {
        int first = register("j11.grow.First");
        int firstMethod = root.getIdForMethod(first, "m", null);
        int c = first;
        // Registering classes until the id reaches 1000 and methods until 5000 forces the registry
        // to grow; the entries made first must survive the growth.
        while (c < 1000) {
            c = register("j11.grow.C" + c);
        }
        int m = firstMethod;
        int i = 0;
        while (m < 5000) {
            m = root.getIdForMethod(c, "m" + ++i, null);
        }
        assertEquals("j11.grow.First", root.getClassNameForMethodId(firstMethod));
        assertEquals("m" + i, root.getMethodNameForMethodId(m));
        assertEquals(m, root.getIdForMethod(c, "m" + i, null));
    }

    @Test
    public void includeListWinsOverExcludeList() {
        int in = root.getIdForMethod(register("j11.f.in.A"), "m", null);
        int out = root.getIdForMethod(register("j11.f.B"), "m", null);
        int other = root.getIdForMethod(register("j11.g.C"), "m", null);
        // The include prefix j11/f/in wins over the broader exclude j11/f. Written with slashes
        // here and with dots in the event test, both forms match the dotted class names.
        root.setIncludeExcludeList(new String[] {"j11/f/in"}, new String[] {"j11/f"});
        assertFalse(root.isMethodFilteredOut(in));
        assertTrue(root.isMethodFilteredOut(out));
        // While the exclude list is not empty, a class in neither list passes.
        assertFalse(root.isMethodFilteredOut(other));
        // an empty exclude list filters out every class not included, also one registered later
        root.setIncludeExcludeList(new String[] {"j11/f/in"}, new String[0]);
        assertTrue(root.isMethodFilteredOut(other));
        assertTrue(root.isMethodFilteredOut(root.getIdForMethod(register("j11.late.D"), "m", null)));
        assertFalse(root.isMethodFilteredOut(in));
        // Null lists turn filtering off, so the class excluded before passes again.
        root.setIncludeExcludeList(null, null);
        assertFalse(root.isMethodFilteredOut(out));
    }

    @Test
    public void loadEventIsWrittenOnceUnlessRefusedOrResent() {
        int c = register("j11.ev.A");
        int m = root.getIdForMethod(c, "a", null);
        root.getIdForMethod(c, "b", null);
        // With no writer registered nothing is sent, and the class stays unsent.
        root.writeClassEventForMethod(m);
        assertTrue("no writer, no event", events.isEmpty());
        root.registerBcmEventWriter(writer);
        accept = false;
        // A refused event is not counted as written, so the next call sends it again; the fourth
        // call sends nothing. Each event lists both registered methods, hence the 2.
        root.writeClassEventForMethod(m);
        accept = true;
        root.writeClassEventForMethod(m);
        root.writeClassEventForMethod(m);
        assertEquals("[load j11.ev.A 2, load j11.ev.A 2]", events.toString());
        events.clear();
        // sendAllClassEvents sends the load event again for a class that was already written.
        BcmRoot.sendAllClassEvents();
        assertTrue(events.contains("load j11.ev.A 2"));

        events.clear();
        root.setIncludeExcludeList(null, new String[] {"j11.ev.F"});
        root.writeClassEventForMethod(root.getIdForMethod(register("j11.ev.F"), "a", null));
        assertTrue("filtered classes send nothing", events.isEmpty());
    }

    @Test
    public void unloadEventFollowsCollectionOfTheClassLoader() throws Exception {
        root.registerBcmEventWriter(writer);
        int unique = root.getNextClassInstanceUniqueValue();
        // The id is taken before the class is loaded; loadAndRegister ties the loaded Class object
        // to it.
        int c = root.registerInstrumentedClass(Victim.class.getName(), unique);
        int m = root.getIdForMethod(c, "run", null);
        loadAndRegister(c);
        root.writeClassEventForMethod(m);
        assertEquals("load " + Victim.class.getName() + " 1", events.poll(5, TimeUnit.SECONDS));

        String event = null;
        // One System.gc call may not collect the loader, so the test retries up to 50 times and
        // waits 100 ms after each.
        for (int i = 0; i < 50 && event == null; i++) {
            System.gc();
            event = events.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("unload " + Victim.class.getName() + " 1", event);
        // the event is written before the class and its methods leave the registry
        for (int i = 0; i < 100 && root.getClassNameForMethodId(m) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(root.getClassNameForMethodId(m));
        // After the class leaves the registry, registering it again with the same unique value
        // gives a new id.
        assertTrue(c != root.registerInstrumentedClass(Victim.class.getName(), unique));
    }

    private void loadAndRegister(int classId) throws Exception {
        URL here = BcmRootTest.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent keeps the loader from delegating to the application loader, so it defines
        // a second Victim class. Only locals refer to the loader, so it can be collected once this
        // method returns.
        URLClassLoader loader = new URLClassLoader(new URL[] {here}, null);
        Class victim = loader.loadClass(Victim.class.getName());
        assertNotSame(Victim.class, victim);
        BcmRoot.registerClass(victim, classId);
        boolean listed = false;
        for (java.util.Iterator it = root.getInstrumentedClassIterator(); it.hasNext();) {
            // The iterator must yield the Class object from the throw-away loader, compared by
            // identity.
            listed |= it.next() == victim;
        }
        assertTrue(listed);
    }
}
