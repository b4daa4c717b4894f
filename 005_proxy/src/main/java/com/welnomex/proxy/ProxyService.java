package com.welnomex.proxy;

import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.ServiceAttribute;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * <P>
 * The abstract parent of the proxy services. The kernel is reached through its RMI registry at
 * the settings <code>kernel.rmi.host</code> (default 127.0.0.1) and
 * <code>kernel.rmi.port</code> (default 1099).
 */
public abstract class ProxyService implements ProxyConstants {

    /** One of the {@link ServiceStates} codes. */
    protected int _serviceState;

    /** RMI port the service is exported on; 0 takes any free port. */
    protected int _rmiPort;

    protected String _componentId;

    /** The id join returned. */
    protected String _serviceId;

    protected ServiceTable _table = new ServiceTable();

    /**
     * Read the settings <code>proxy.rmi.port</code> (default 0) and
     * <code>proxy.component.id</code> (default KernelProxy).
     */
    public void initialize() {
        _rmiPort = Integer.getInteger("proxy.rmi.port", 0).intValue();
        _componentId = System.getProperty("proxy.component.id", "KernelProxy");
    }

    /**
     * Join the kernel: bind <code>remote</code> under the attribute's service name in the
     * kernel's registry, replacing an earlier binding.
     * 
     * @param lease not used, the registry grants no lease
     * @return the service id, which is the bound name
     */
    protected String join(Remote remote, ServiceAttribute attr, Object lease)
            throws RemoteException {
        final String METHOD = "join(Remote remote, ServiceAttribute attr, Object lease)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD, attr);
        }
        kernelRegistry().rebind(attr.getServiceName(), remote);
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD, attr.getServiceName());
        }
        return attr.getServiceName();
    }

    /**
     * Leave the kernel: unbind the service id from the kernel's registry.
     */
    protected void leave(String serviceId) throws KernelException {
        final String METHOD = "leave(String serviceId)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD, serviceId);
        }
        try {
            kernelRegistry().unbind(serviceId);
        } catch (Exception e) {
            throw new KernelException("Failed to leave the kernel as " + serviceId, e);
        }
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD);
        }
    }

    private Registry kernelRegistry() throws RemoteException {
        return LocateRegistry.getRegistry(
                System.getProperty("kernel.rmi.host", "127.0.0.1"),
                Integer.getInteger("kernel.rmi.port", Registry.REGISTRY_PORT).intValue());
    }
}
