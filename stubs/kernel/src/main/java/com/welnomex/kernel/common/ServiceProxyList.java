/*
 * Stand-in for the kernel server's ServiceProxyList (host API, no registry serves it):
 * the service proxies that a listing returns, in order.
 */
package com.welnomex.kernel.common;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceProxyList implements Serializable {
    private final ArrayList<ServiceProxy> proxies = new ArrayList<ServiceProxy>();

    public void add(ServiceProxy proxy) {
        proxies.add(proxy);
    }

    public int size() {
        return proxies.size();
    }

    public ServiceProxy get(int index) {
        return proxies.get(index);
    }

    public String toString() {
        return proxies.toString();
    }
}
