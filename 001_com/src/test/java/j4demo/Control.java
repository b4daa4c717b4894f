/*
 * Acts as the controlling side for j4demo.Main: enableHeap switches heap analysis on for named
 * classes, and report prints to System.err what instrumentation left behind: registered classes,
 * Traced's serialVersionUID, Req's methods and whether ASM's own class passes through.
 */
package j4demo;

import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap;
import com.welnomex.bcm.bootstrap.HeapAnalysisEnabler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Plays the controlling side, which turns heap flags on, and reports on System.err what the hook
 * left behind.
 */
public class Control {
    static void enableHeap(final String... classNames) {
        // The enabler answers yes only for names in classNames and forwards each class index and
        // flag to the bootstrap's static setter.
        HeapAnalysisBootstrap.getHeapAnalysisBootstrap().enable(new HeapAnalysisEnabler() {
            public boolean shouldHeapAnalysisBeEnabledForClass(String className) {
                return Arrays.asList(classNames).contains(className);
            }

            public void enableHeapAnalysisForClass(int classIndex, boolean enabled) {
                HeapAnalysisBootstrap.enableHeapAnalysisForClass(classIndex, enabled);
            }
        });
    }

    static void report() throws Exception {
        for (Iterator i = BcmRoot.getBcmRoot().getInstrumentedClassIterator(); i.hasNext();) {
            System.err.println("report: registered " + ((Class) i.next()).getName());
        }
        // Finds a declared field named serialVersionUID by searching the field list's string form.
        boolean pinned = Arrays.asList(Traced.class.getDeclaredFields()).toString().contains("serialVersionUID");
        System.err.println("report: suid " + ObjectStreamClass.lookup(Traced.class).getSerialVersionUID() + " pinned " + pinned);
        for (Method m : Req.class.getDeclaredMethods()) {
            System.err.println("report: request method " + m.getName());
        }
        InputStream in = ClassLoader.getSystemResourceAsStream("org/objectweb/asm/ClassReader.class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        byte[] asm = out.toByteArray();
        // Compares references with ==, so true means instrumentClassStatic returned the very array
        // it was given for ASM's ClassReader.
        System.err.println("report: asm passed through " + (BcmBootstrap.instrumentClassStatic(null, "org.objectweb.asm.ClassReader", asm, 0, asm.length) == asm));
    }
}
