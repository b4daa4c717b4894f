/*
 * Tests the heap-analysis switchboard. getHeapAnalysisIndexForClass gives each class name a stable
 * index into the static array isHeapAnalysisEnabledForClass. enable asks a HeapAnalysisEnabler
 * about each indexed class and writes flags through the static enableHeapAnalysisForClass.
 * stopCollection clears the flags and saves them, and resumeCollection restores them and grows the
 * array if needed. All tests share one singleton, so each uses its own name prefix.
 */
package com.welnomex.bcm.bootstrap;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J12: the heap-analysis switchboard. */
public class HeapAnalysisBootstrapTest {
    /**
     * A singleton, so indexes and flags from other tests are still present here.
     */
    private final HeapAnalysisBootstrap heap = HeapAnalysisBootstrap.getHeapAnalysisBootstrap();

    /** Enables the classes whose names start with the prefix, through the static switch. */
    private static HeapAnalysisEnabler enabler(final String prefix) {
        return new HeapAnalysisEnabler() {
            public boolean shouldHeapAnalysisBeEnabledForClass(String className) {
                // With prefix "j12.on." this enables "j12.on.A" but not "j12.off.B".
                return className.startsWith(prefix);
            }

            public void enableHeapAnalysisForClass(int classIndex, boolean enabled) {
                HeapAnalysisBootstrap.enableHeapAnalysisForClass(classIndex, enabled);
            }
        };
    }

    private static boolean enabled(int index) {
        // Reads the public array directly, so the index must be below its current length.
        return HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass[index];
    }

    @After
    public void resume() {
        // Resuming here stops a test that failed while stopped from leaving every flag cleared for
        // the next test.
        if (heap.isCollectionStopped()) {
            heap.resumeCollection();
        }
    }

    @Test
    public void indexesEnablesStopsAndResumes() {
        int on = heap.getHeapAnalysisIndexForClass("j12.on.A");
        int off = heap.getHeapAnalysisIndexForClass("j12.off.B");
        assertEquals(on, heap.getHeapAnalysisIndexForClass("j12.on.A"));
        assertEquals("j12.off.B", heap.getClassNameForIndex(off));
        // An index with no class gives null rather than an exception.
        assertNull(heap.getClassNameForIndex(Integer.MAX_VALUE));

        heap.enable(enabler("j12.on."));
        assertTrue(enabled(on));
        assertFalse(enabled(off));

        heap.stopCollection();
        assertTrue(heap.isCollectionStopped());
        assertFalse(enabled(on));
        // Neither this enable nor the direct call below is saved: after resume, off is still false
        // and on is back to its pre-stop value.
        heap.enable(enabler("j12."));
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(off, true);
        assertFalse("nothing is enabled while stopped", enabled(off));

        heap.resumeCollection();
        assertFalse(heap.isCollectionStopped());
        assertTrue(enabled(on));
        assertFalse(enabled(off));
        // Once resumed, enable rewrites each flag, so on is turned off because its name does not
        // match "j12.off.".
        heap.enable(enabler("j12.off."));
        assertFalse(enabled(on));
        assertTrue(enabled(off));
    }

    @Test
    public void indexBeyondTheArrayGrowsItAndKeepsFlags() {
        int first = heap.getHeapAnalysisIndexForClass("j12.grow.First");
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(first, true);
        int length = HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass.length;
        int last = first;
        // Indexes new names until one reaches the length seen before, which forces the array to
        // grow; first is checked afterwards to show growth copies the flags.
        for (int i = 0; last < length; i++) {
            last = heap.getHeapAnalysisIndexForClass("j12.grow.C" + i);
        }
        assertTrue(last < HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass.length);
        assertTrue(enabled(first));
        // An index beyond the array is ignored without an exception.
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(Integer.MAX_VALUE, true); // out of range: ignored
    }

    @Test
    public void classesIndexedWhileStoppedFitAfterResume() {
        int first = heap.getHeapAnalysisIndexForClass("j12.stopped.First");
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(first, true);
        int length = HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass.length;
        // Classes indexed while stopped must still fit after resume: last gets a false flag and
        // first gets back its saved true.
        heap.stopCollection();
        int last = first;
        for (int i = 0; last < length; i++) {
            last = heap.getHeapAnalysisIndexForClass("j12.stopped.C" + i);
        }
        heap.resumeCollection();
        assertTrue(last < HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass.length);
        assertFalse(enabled(last));
        assertTrue(enabled(first));
    }

    @Test
    public void resumeAgainAfterAStopResumeCycleKeepsLaterFlags() {
        int first = heap.getHeapAnalysisIndexForClass("j12.again.First");
        heap.stopCollection();
        heap.resumeCollection();
        int length = HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass.length;
        int last = first;
        for (int i = 0; last < length; i++) {
            last = heap.getHeapAnalysisIndexForClass("j12.again.C" + i);
        }
        // Both flags are set after the first cycle, so a second resume without a stop must not
        // restore older saved flags over them.
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(first, true);
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(last, true);
        heap.resumeCollection();
        assertTrue(enabled(first));
        assertTrue(enabled(last));
    }

    @Test
    public void secondStopKeepsTheSavedFlags() {
        int on = heap.getHeapAnalysisIndexForClass("j12.twice.On");
        HeapAnalysisBootstrap.enableHeapAnalysisForClass(on, true);
        heap.stopCollection();
        // A second stop must not save the already cleared flags over the first copy, or on would
        // come back false.
        heap.stopCollection();
        heap.resumeCollection();
        assertTrue(enabled(on));
    }
}
