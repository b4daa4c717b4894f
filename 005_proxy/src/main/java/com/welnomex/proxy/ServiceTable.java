package com.welnomex.proxy;

import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxy;
import com.welnomex.kernel.common.ServiceProxyList;

import java.rmi.MarshalledObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <P>
 * The service table of a proxy service: the proxies it offers, by service name, and the joined
 * probes' services and AVM data, by component id. Called from RMI threads, so every method is
 * synchronized.
 */
public class ServiceTable {

    private final Map<String, MarshalledObject> _proxies = new HashMap<String, MarshalledObject>();

    private final Map<String, ServiceAttribute> _attributes = new LinkedHashMap<String, ServiceAttribute>();

    private final Map<String, MarshalledObject> _services = new HashMap<String, MarshalledObject>();

    private final Map<String, Object> _avmData = new HashMap<String, Object>();

    public synchronized void putProxy(ServiceAttribute attr, MarshalledObject proxy) {
        _proxies.put(attr.getServiceName(), proxy);
    }

    /**
     * @return the proxy put under that service name, or null
     */
    public synchronized MarshalledObject getProxy(String serviceName) {
        return _proxies.get(serviceName);
    }

    public synchronized void putService(ServiceAttribute attr, MarshalledObject service) {
        _attributes.put(attr.getComponentID(), attr);
        _services.put(attr.getComponentID(), service);
    }

    public synchronized ServiceAttribute getServiceAttribute(String id) {
        return _attributes.get(id);
    }

    public synchronized void removeService(String id) {
        _attributes.remove(id);
        _services.remove(id);
    }

    public synchronized void putAVMData(String id, Object data) {
        _avmData.put(id, data);
    }

    public synchronized Object getAVMData(String id) {
        return _avmData.get(id);
    }

    public synchronized void removeAVMData(String id) {
        _avmData.remove(id);
    }

    /**
     * @return every joined service in join order, each with its AVM data as the lease
     */
    public synchronized ServiceProxyList getAllServices() {
        ServiceProxyList list = new ServiceProxyList();
        for (Iterator<String> it = _attributes.keySet().iterator(); it.hasNext();) {
            String id = it.next();
            list.add(new ServiceProxy(_services.get(id), _attributes.get(id), _avmData.get(id)));
        }
        return list;
    }

    /**
     * Remove the joined probes' entries; the proxies stay.
     */
    public synchronized void removeAllServices() {
        _attributes.clear();
        _services.clear();
        _avmData.clear();
    }

    public synchronized void clear() {
        removeAllServices();
        _proxies.clear();
    }
}
