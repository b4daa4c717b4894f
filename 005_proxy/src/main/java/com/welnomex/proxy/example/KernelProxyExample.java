package com.welnomex.proxy.example;

import com.welnomex.proxy.KernelProxyService;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * <P>
 * The host's part for the kernel proxy service, as a kernel server does it: start the kernel's
 * RMI registry on this machine on port <code>kernel.rmi.port</code> (default 1099), create
 * <code>KernelProxyService</code>, initialize and start it, report its state, and stop it when
 * the JVM exits. <code>java.rmi.server.hostname</code> defaults to 127.0.0.1.
 */
public class KernelProxyExample {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        LocateRegistry.createRegistry(
                Integer.getInteger("kernel.rmi.port", Registry.REGISTRY_PORT).intValue());

        final KernelProxyService service = new KernelProxyService();
        System.out.println("KernelProxyService state " + service.getServiceState());
        service.initialize();
        System.out.println("KernelProxyService state " + service.getServiceState());
        service.startService();
        System.out.println("KernelProxyService state " + service.getServiceState());

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    service.stopService();
                    System.out.println("KernelProxyService state " + service.getServiceState());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
