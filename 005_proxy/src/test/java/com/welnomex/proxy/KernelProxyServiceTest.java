/*
 * Tests KernelProxyService with a real RMI registry as the kernel, on a free port that is picked
 * before each test and passed in through the kernel.rmi.port property. Most tests call start,
 * which creates the registry, starts the service and looks up what it bound under KERNELPROXY.
 * stopAll then stops the service if its state is not 0, unexports the registry and clears the
 * properties that tests set. One test runs the example host in a child JVM and checks the order of
 * the states it prints. Another loads the service through a class loader that hides the login stub
 * class.
 */
package com.welnomex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxyList;
import com.welnomex.probe.nodeauth.ProbeControllerLogin;
import com.welnomex.proxy.nodeauth.LoginStubIntf;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The kernel proxy service over RMI on this machine; the kernel is an RMI registry on a free port.
 */
public class KernelProxyServiceTest {
    static {
        // Set in the static block, before any object is exported, so that stubs carry the loopback
        // address that every lookup here uses.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    }

    /**
     * Fresh for each test; the registry binds it and the service learns it from kernel.rmi.port.
     */
    private int port;
    /**
     * Null until a test creates the registry, so stopAll unexports it only when it exists.
     */
    private Registry kernel;
    /**
     * Stays null in tests that build their own instance, which then stop it themselves.
     */
    private KernelProxyService service;

    /** A probe controller's AVM data, read by reflection. */
    public static class AVMData implements Serializable {
        private final String probeId;

        public AVMData(String probeId) {
            this.probeId = probeId;
        }

        /**
         * Becomes the wrapper's probe id: joining ctl-1 with AVMData("dc-1") gives getProbeId()
         * "dc-1", and leaving ctl-1 then also removes dc-1.
         */
        public String getComponentID() {
            return probeId;
        }

        public boolean isProbeEnabled() {
            return true;
        }

        public int getModLevel() {
            return 1;
        }
    }

    @Before
    public void pickPort() throws Exception {
        // Port 0 makes the OS choose a free port; the socket is closed at once so the registry can
        // bind that port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        System.setProperty("kernel.rmi.port", String.valueOf(port));
    }

    @After
    public void stopAll() throws Exception {
        // 0 is the state after stopService, as j21 asserts, so a service that is already stopped
        // is not stopped twice.
        if (service != null && service.getServiceState() != 0) {
            service.stopService();
        }
        if (kernel != null) {
            // Passing true unexports the registry even if calls are still in progress.
            UnicastRemoteObject.unexportObject(kernel, true);
        }
        // Each test starts with security off and no user id, whatever the previous test set.
        System.clearProperty("kernel.rmi.port");
        System.clearProperty("security.enabled");
        System.clearProperty("nodeauth.userid");
    }

    /** Start the kernel and the service; return what the kernel holds as KERNELPROXY. */
    private Remote start() throws Exception {
        // The registry must exist before startService joins it; without it the state ends as
        // SERVICE_FAILED_JOIN, as startWithoutKernelFailsToJoin shows.
        kernel = LocateRegistry.createRegistry(port);
        service = new KernelProxyService();
        service.initialize();
        service.startService();
        // With security off this is the KernelProxy itself; with security.enabled it is a
        // LoginStubIntf, which is how the security tests cast it.
        return LocateRegistry.getRegistry("127.0.0.1", port).lookup("KERNELPROXY");
    }

    /**
     * Collects component ids in list order and formats them with List.toString, for example
     * "[dc-1, dc-2]"; an empty list gives "[]".
     */
    private static String ids(ServiceProxyList list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.get(i).getServiceAttribute().getComponentID());
        }
        return ids.toString();
    }

    /**
     * Returns the directory or jar the class was loaded from, used to build the child JVM's class
     * path.
     */
    private static String path(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    public void j20ExampleHostRunsTheLifecycle() throws Exception {
        // The child writes to a file so the test can poll its output while it runs.
        File out = File.createTempFile("proxy-example", ".out");
        out.deleteOnExit();
        // Joins the locations of the proxy classes, the kernel common classes and the logging
        // classes, which together let the example host run.
        String cp = path(KernelProxyService.class) + File.pathSeparator + path(ServiceAttribute.class)
                + File.pathSeparator + path(LogUtil.class);
        // Uses the same java as this JVM; stderr is merged into the file so that failures appear
        // in the assertion message.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Dkernel.rmi.port=" + port, "com.welnomex.proxy.example.KernelProxyExample")
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Waits at most 30 s for "state 2" and stops early if the child exits; a child that
            // never reached state 2 then fails the lookup or the state check.
            long end = System.currentTimeMillis() + 30000;
            while (!new String(Files.readAllBytes(out.toPath())).contains("state 2")
                    && p.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The running state 2 must be visible over RMI as well as in the child's output.
            KernelProxy proxy = (KernelProxy) LocateRegistry.getRegistry("127.0.0.1", port).lookup("KERNELPROXY");
            assertEquals(2, proxy.getServiceState());
            // destroy asks the child to end normally so it can still print its stop states; it
            // must exit within 30 s.
            p.destroy();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Kills the child if an assertion failed before it ended.
            p.destroyForcibly();
        }
        String text = new String(Files.readAllBytes(out.toPath()));
        // (?s) lets .* cross line ends, so states 1, 3, 2 and 0 must each appear at a line end and
        // in that order.
        assertTrue(text, text.matches("(?s).*state 1\\n.*state 3\\n.*state 2\\n.*state 0\\n.*"));
    }

    @Test
    public void j21ProbesJoinLookUpListAndLeave() throws Exception {
        KernelProxy proxy = (KernelProxy) start();
        // joinProxy returns the component id it was given.
        assertEquals("dc-1", proxy.joinProxy(new MarshalledObject("dc-1 stub"), new ServiceAttribute("DC", "dc-1", 0), null));
        proxy.joinProxy(new MarshalledObject("dc-2 stub"), new ServiceAttribute("DC", "dc-2", 0), null);
        // Only the controller join passes AVM data; the DC joins pass null.
        proxy.joinProxy(new MarshalledObject("ctl stub"), new ServiceAttribute("PPECONTROLLER", "ctl-1", 0), new AVMData("dc-1"));
        // a controller whose data cannot be read still joins, with no data
        assertEquals("ctl-2", proxy.joinProxy(new MarshalledObject("ctl stub"), new ServiceAttribute("PPECONTROLLER", "ctl-2", 0), "no data"));

        // listing failed while the wrapper held its Method fields
        ServiceProxyList list = proxy.listAllServices();
        // The listing keeps join order.
        assertEquals("[dc-1, dc-2, ctl-1, ctl-2]", ids(list));
        // Each entry holds the MarshalledObject given at join, and get unmarshals the original
        // string.
        assertEquals("dc-1 stub", list.get(0).getProxy().get());
        // The controller's lease is a ControllerAVMDataWrapper built from its AVMData.
        assertEquals("dc-1", ((ControllerAVMDataWrapper) list.get(2).getLease()).getProbeId());
        assertNull(list.get(3).getLease());

        // The service lists itself under KERNELPROXY, and the stub found this way answers over
        // RMI.
        KernelProxy found = (KernelProxy) proxy.lookupProxy("KERNELPROXY").getProxy().get();
        assertEquals(2, found.getServiceState());

        proxy.leaveProxy("dc-2");
        proxy.leaveProxy("ctl-1"); // takes its probe dc-1 along
        // dc-1 is gone because ctl-1's AVMData named it as that controller's probe.
        assertEquals("[ctl-2]", ids(proxy.listAllServices()));
        proxy.leaveProxy("ctl-2");
        proxy.joinProxy(new MarshalledObject("dc-3 stub"), new ServiceAttribute("DC", "dc-3", 0), null);
        // This clears dc-3, which joined after all the earlier services had left.
        proxy.removeAllServices();
        assertEquals("[]", ids(proxy.listAllServices()));

        service.stopService();
        assertEquals(0, service.getServiceState());
        // Stopping unbinds everything the service bound, so the registry holds no names.
        assertEquals(0, kernel.list().length);
    }

    @Test
    public void startWithoutKernelFailsToJoin() throws Exception {
        service = new KernelProxyService();
        service.initialize();
        service.startService();
        assertEquals(ServiceStates.SERVICE_FAILED_JOIN, service.getServiceState());
    }

    @Test
    public void j22LoginReturnsTheProxyOnlyToTheConfiguredUser() throws Exception {
        // With security on, the registry holds a login stub, and only the user named by
        // nodeauth.userid gets the proxy back from it.
        System.setProperty("security.enabled", "true");
        System.setProperty("nodeauth.userid", "tester");
        // the kernel held the bare proxy while the login stub failed to export
        LoginStubIntf login = (LoginStubIntf) start();
        // The certificate, signature and password are all null, yet login succeeds for the
        // configured user.
        KernelProxy proxy = (KernelProxy) login.login(null, null, "tester", null, "127.0.0.1").get();
        assertEquals(2, proxy.getServiceState());
        try {
            // Any other user id makes login throw a RemoteException.
            login.login(null, null, "lumaraproxy", null, "127.0.0.1");
            fail("login of another user");
        } catch (RemoteException expected) {
        }
    }

    /** With security on, a login stub that cannot be made fails the start: the kernel gets no bare proxy. */
    @Test
    public void withSecurityAFailedLoginStubFailsTheStart() throws Exception {
        System.setProperty("security.enabled", "true");
        // The registry exists, so the hidden login stub class is the only reason the start can
        // fail.
        kernel = LocateRegistry.createRegistry(port);
        // the proxy's classes once more, without the login stub class
        URLClassLoader noLoginStub = new URLClassLoader(new URL[] {new File(path(KernelProxyService.class)).toURI().toURL()},
                getClass().getClassLoader()) {
            // Loads com.welnomex.proxy classes child-first, so the service and everything it uses
            // come from this loader and run into the hidden class; other classes are left to the
            // parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any class named ProxyLoginStubImpl fails to load, as if it were absent.
                if (name.endsWith(".ProxyLoginStubImpl")) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.startsWith("com.welnomex.proxy.")) {
                    return super.loadClass(name, resolve);
                }
                // Takes the same lock as the default loadClass, so one class is not defined twice
                // by two threads.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // This Class differs from KernelProxyService.class, so the instance is driven through
        // reflection.
        Class<?> c = noLoginStub.loadClass(KernelProxyService.class.getName());
        Object other = c.newInstance();
        c.getMethod("initialize").invoke(other);
        c.getMethod("startService").invoke(other);
        try {
            // invoke boxes the int state, so it is compared with the constant as an Integer.
            assertEquals(ServiceStates.SERVICE_FAILED_JOIN, c.getMethod("getServiceState").invoke(other));
            // Neither a login stub nor the bare proxy was bound.
            assertEquals(0, kernel.list().length);
        } finally {
            // Stopped here because stopAll only knows the service field.
            c.getMethod("stopService").invoke(other);
            noLoginStub.close();
        }
    }

    @Test
    public void probeControllerLoginJoinKeepsTheDefaultUser() throws Exception {
        // nodeauth.userid is left unset, so the service's default user id is the one that can log
        // in.
        System.setProperty("security.enabled", "true");
        LoginStubIntf login = (LoginStubIntf) start();
        KernelProxy proxy = (KernelProxy) login.login(null, null, "lumaraproxy", null, null).get();
        // The controller joins with a ProbeControllerLogin as its stub; the listing shows "ctl
        // stub", so the service logged in through it and stored the stub that login returned.
        proxy.joinProxy(new MarshalledObject(new ProbeControllerLogin(new MarshalledObject("ctl stub"))),
                new ServiceAttribute("PPECONTROLLER", "ctl-1", 0), new AVMData("dc-1"));
        assertEquals("ctl stub", proxy.listAllServices().get(0).getProxy().get());
        // the join set the user again, from KernelProxyService's default
        assertEquals(2, ((KernelProxy) login.login(null, null, "lumaraproxy", null, null).get()).getServiceState());
    }
}
