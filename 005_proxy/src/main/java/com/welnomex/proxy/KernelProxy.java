package com.welnomex.proxy;

import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxy;
import com.welnomex.kernel.common.ServiceProxyList;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the kernel proxy: probes join, look up and leave through it in place of
 * the kernel.
 */
public interface KernelProxy extends Remote {

    /**
     * @return the service state, one of the {@link ServiceStates} codes
     */
    public int getServiceState() throws RemoteException;

    /**
     * Join a probe's marshalled stub under its attribute.
     * 
     * @return the probe's component id
     */
    public String joinProxy(MarshalledObject obj, ServiceAttribute attr,
            Object leaseObj) throws RemoteException;

    /**
     * Look up a proxy by service name.
     */
    public ServiceProxy lookupProxy(String serviceName) throws RemoteException;

    /**
     * Leave the proxy; the id is the one joinProxy returned.
     */
    public void leaveProxy(String octigateId) throws RemoteException;

    /**
     * List every joined probe.
     */
    public ServiceProxyList listAllServices() throws RemoteException;

    /**
     * Remove every joined probe.
     */
    public void removeAllServices() throws RemoteException;
}
