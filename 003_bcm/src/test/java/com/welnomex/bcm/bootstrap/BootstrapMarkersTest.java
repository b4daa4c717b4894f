/*
 * Tests two bootstrap singletons. LockAnalysisBootstrap keeps a flag recording whether
 * lock-analysis instrumentation was performed. WMQRuntimeBootstrap has static before/after hooks
 * that relay each call to whichever runtime is registered. The relay test records every call
 * through a dynamic proxy and compares the ordered names and arguments. Hooks called with no
 * runtime registered must not fail, and queue classes are recognised by exact name only.
 */
package com.welnomex.bcm.bootstrap;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J13: the lock-analysis marker and the queue/JMS relay. */
public class BootstrapMarkersTest {
    @Test
    public void lockAnalysisKeepsItsMarker() {
        LockAnalysisBootstrap lock = LockAnalysisBootstrap.getLockAnalysisBootstrap();
        assertSame(lock, LockAnalysisBootstrap.getLockAnalysisBootstrap());
        // The singleton outlives this test, so the flag is set back to false at the end to leave
        // later tests the default state.
        lock.setLockAnalysisInstrumentationPerformed(true);
        assertTrue(LockAnalysisBootstrap.getLockAnalysisBootstrap().wasLockAnalysisInstrumentationPerformed());
        lock.setLockAnalysisInstrumentationPerformed(false);
    }

    @Test
    public void relayForwardsEachHookToTheRegisteredRuntime() {
        final List<String> calls = new ArrayList<String>();
        // Each invocation appends the method name and its argument list, so a call like
        // afterJMSRequest("C", "m") is recorded as "afterJMSRequest[C, m]".
        WMQRuntimeIntf runtime = (WMQRuntimeIntf) Proxy.newProxyInstance(WMQRuntimeIntf.class.getClassLoader(),
                new Class[] {WMQRuntimeIntf.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + Arrays.asList(args));
                        return null;
                    }
                });
        WMQRuntimeBootstrap wmq = WMQRuntimeBootstrap.getWMQRuntimeBootstrap();
        Map map = Collections.singletonMap("k", "v");
        Object q = "queue", o = "object", opts = "opts", dest = "dest";
        // With null registered, the hooks must do nothing and throw nothing; none of these calls
        // can reach the proxy.
        wmq.registerWMQRuntimeIntfImpl(null);
        WMQRuntimeBootstrap.beforeMQRequest("C", "m", "QM");
        WMQRuntimeBootstrap.afterJMSRequest("C", "m");
        wmq.registerWMQRuntimeIntfImpl(runtime);
        try {
            WMQRuntimeBootstrap.beforeMQRequest("C", "m", map);
            WMQRuntimeBootstrap.afterMQRequest("C", "m", 1L, map);
            WMQRuntimeBootstrap.beforeMQRequest("C", "m", q, o, opts, "Q", "QM");
            WMQRuntimeBootstrap.afterMQRequest("C", "m", 2L, q, o, opts, "Q", "QM");
            WMQRuntimeBootstrap.beforeMQRequest("C", "m", q, o, "Q", "QM");
            WMQRuntimeBootstrap.afterMQRequest("C", "m", 3L, q, o, "Q", "QM");
            WMQRuntimeBootstrap.beforeMQRequest("C", "m", "QM");
            WMQRuntimeBootstrap.afterMQRequest("C", "m", 4L, "QM");
            WMQRuntimeBootstrap.beforeJMSRequest("C", "m", o, map, map);
            WMQRuntimeBootstrap.beforeJMSRequest("C", "m", o, dest, map);
            WMQRuntimeBootstrap.afterJMSRequest("C", "m");
        } finally {
            // Unregistering in finally keeps the proxy out of later tests even when a hook throws.
            wmq.registerWMQRuntimeIntfImpl(null);
        }
        // The order matches the calls, so each overload reaches the runtime method of the same
        // name with its arguments unchanged; 1L prints as 1 and the map as {k=v}.
        assertEquals(Arrays.asList("beforeMQRequest[C, m, {k=v}]", "afterMQRequest[C, m, 1, {k=v}]",
                "beforeMQRequest[C, m, queue, object, opts, Q, QM]", "afterMQRequest[C, m, 2, queue, object, opts, Q, QM]",
                "beforeMQRequest[C, m, queue, object, Q, QM]", "afterMQRequest[C, m, 3, queue, object, Q, QM]",
                "beforeMQRequest[C, m, QM]", "afterMQRequest[C, m, 4, QM]",
                "beforeJMSRequest[C, m, object, {k=v}, {k=v}]", "beforeJMSRequest[C, m, object, dest, {k=v}]",
                "afterJMSRequest[C, m]"), calls);
    }

    @Test
    public void recognisesOnlyItsQueueClassesByExactName() {
        WMQRuntimeBootstrap wmq = WMQRuntimeBootstrap.getWMQRuntimeBootstrap();
        assertTrue(wmq.isWMQClass("com.ibm.mq.MQQueue"));
        assertTrue(wmq.isWMQClass("com.ibm.ejs.jms.JMSTopicPublisherHandle"));
        // A nested-class name that starts with a known name is rejected, so matching is exact
        // rather than by prefix.
        assertFalse(wmq.isWMQClass("com.ibm.mq.MQQueue$1"));
        assertFalse(wmq.isWMQClass(""));
        // Empty and null names give false rather than an exception.
        assertFalse(wmq.isWMQClass(null));
    }
}
