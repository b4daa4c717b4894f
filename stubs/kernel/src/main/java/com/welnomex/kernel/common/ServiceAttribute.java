/*
 * Stand-in for the kernel server's ServiceAttribute (host API, no registry serves it):
 * the name of a service, the id of the component that offers it and its RMI port.
 */
package com.welnomex.kernel.common;

import java.io.Serializable;

public class ServiceAttribute implements Serializable {
    private final String serviceName;
    private final String componentId;
    private final int port;

    public ServiceAttribute(String serviceName, String componentId, int port) {
        this.serviceName = serviceName;
        this.componentId = componentId;
        this.port = port;
    }

    public ServiceAttribute(String serviceName) {
        this(serviceName, null, 0);
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getComponentID() {
        return componentId;
    }

    public String toString() {
        return serviceName + "/" + componentId + ":" + port;
    }
}
