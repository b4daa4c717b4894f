/*
 * Stand-in for the kernel server's ServiceProxy (host API, no registry serves it):
 * a service's marshalled stub with its attribute and lease.
 */
package com.welnomex.kernel.common;

import java.io.Serializable;
import java.rmi.MarshalledObject;

public class ServiceProxy implements Serializable {
    private final MarshalledObject proxy;
    private final ServiceAttribute attribute;
    private final Object lease;

    public ServiceProxy(MarshalledObject proxy, ServiceAttribute attribute, Object lease) {
        this.proxy = proxy;
        this.attribute = attribute;
        this.lease = lease;
    }

    public MarshalledObject getProxy() {
        return proxy;
    }

    public ServiceAttribute getServiceAttribute() {
        return attribute;
    }

    public Object getLease() {
        return lease;
    }

    public String toString() {
        return attribute + " lease=" + lease;
    }
}
