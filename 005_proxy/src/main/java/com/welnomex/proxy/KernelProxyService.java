/*
 * Runs the proxy's kernel-facing RMI service and keeps a registry of the probes that join it.
 * startService exports this object on _rmiPort, stores a marshalled copy of it in _table under the
 * KERNELPROXY attribute and then joins the kernel, using a login stub instead when the
 * security.enabled system property is true. Probes then call joinProxy, lookupProxy and leaveProxy
 * remotely, and each call reads or changes the same _table. _serviceState goes from starting,
 * through standby in initialize, to running or a failed state in startService, and stopService
 * moves it to shutdown after leaving the kernel, unexporting and clearing the table. startService
 * expects initialize to have run first, and stopService expects a successful startService, since
 * it leaves with the _serviceId that join returned.
 */
package com.welnomex.proxy;

import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxy;
import com.welnomex.kernel.common.ServiceProxyList;
import com.welnomex.proxy.nodeauth.ProxyLoginStubImpl;
import com.welnomex.proxy.nodeauth.ServerLoginHelper;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * <P>
 * <code>KernelProxyService.java</code> is a class that implements KernelProxy
 * interface.
 *
 */
public class KernelProxyService extends ProxyService implements KernelProxy,
        ProxyConstants {
    /**
     * Automatic version control string
     */
    public static final String COPYRIGHT = 
        "Licensed Materials - Property of Examplesoft\n" + 
        "\n" + 
        "\n" + 
        "(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n" + 
        "\n" + 
        "US Government Users Restricted Rights - Use, duplication or\n" + 
        "disclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n" + 
        "@(#)79   " + 
        "1.3   " + 
        "ppe.proxy/src/java/com/welnomex/proxy/KernelProxyService.java, am_ppe.proxy, itcam6, 20050418043007 " + 
        "2/25/05 13:29:07\n";

    private static final String CLASS =
        KernelProxyService.class.getName();

    /**
     * Always points at this instance; the code exports, marshals and wraps this reference rather
     * than creating a separate remote object.
     */
    private KernelProxyService _service;
    
    /** 
     * Login stub registered when port consolidator security is enabled. 
     */
    private ProxyLoginStubImpl loginStub_ = null;

    /**
     * default constructor
     */
    public KernelProxyService() {
        final String METHOD = "KelnelProxyService()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
        }
        // First lifecycle state; initialize later moves it to standby.
        _serviceState = ServiceStates.SERVICE_STARTING;
        _service = this;

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD);
        }
    }

    /**
     * invoke the function in the abstract parent class ProxyService
     */
    public void initialize() {
        // The parent setup runs before the state changes, so standby is reported only once that
        // setup has returned.
        super.initialize();

        final String METHOD = "initialize()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD);
        }
        _serviceState = ServiceStates.SERVICE_STANDBY;

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * <P>
     * This method start KernelProxy service in the following steps:
     * <UL>
     * <LI>export KernelProxyService object on <code>_rmiPort</code>
     * <LI>store the KernelProxyService proxy in the service table
     * <LI>KernelProxyService joins the Kernel with KERNELPROXY service at port
     * <code>_rmiPort</code> 
     * <LI>set service state as started
     * </UL>
     */
    public void startService() throws RemoteException {
        final String METHOD = "startService()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
        }

        try {
            // Must come before the object is marshalled below: RMI serialization swaps an exported
            // remote object for its stub, so the table ends up holding a callable stub and not a
            // copy of this service.
            UnicastRemoteObject.exportObject(_service, _rmiPort);
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.log(
                    LogLevel.DEBUG_MIN,
                    this,
                    METHOD,
                    "export KernelProxyService successfully");
            }
        } catch (RemoteException e) {
        	TRC_LOGGER.log(LogLevel.ERROR, this, METHOD,
                    "KernelProxyService failed to export to port " + _rmiPort);
        	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
            MSG_LOGGER.message(LogLevel.ERROR, this, METHOD, "CYNQ0013E",
                    new Integer(_rmiPort));
            // Failures set a state and return without throwing, so callers must read
            // getServiceState to learn whether the start worked.
            _serviceState = ServiceStates.SERVICE_FAILED_EXPORT;
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
            }
            return;
        }

        // store this service's proxy in the service table
        ServiceAttribute attr = new ServiceAttribute("KERNELPROXY",
                _componentId, _rmiPort);
        try {
            // The marshalled form is stored under KERNELPROXY with this component id and port, so
            // lookupProxy can return it to any later caller by name.
            _table.putProxy(attr, new MarshalledObject(_service));
        } catch (java.io.IOException e) {
        	TRC_LOGGER.log(
                LogLevel.ERROR,
                this,
                METHOD,
                "Failed to marshall KernelProxyService from Kernel");
        	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
            MSG_LOGGER.message(LogLevel.ERROR, this, METHOD, "CYNQ0014E");
            _serviceState = ServiceStates.SERVICE_FAILED_JOIN;
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
            }
            return;
        }

        // join Kernel
        try {            
            // Returns either this object or a registered login stub; when the stub cannot be
            // created a RemoteException is thrown and handled below as a join failure.
            Remote remObj = initializeExportStub(_rmiPort);    
        	// The id returned here is the one stopService passes to leave.
        	_serviceId = join(remObj, attr,
                    null);
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.log(
                    LogLevel.DEBUG_MIN,
                    this,
                    METHOD,
                    "KernelProxyService is trying to join the kernel");
            }
        } catch (Throwable e) {
        	TRC_LOGGER.log(
                LogLevel.ERROR,
                this,
                METHOD,
                "KernelProxyService failed to join kernel");
        	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
            MSG_LOGGER.message(LogLevel.ERROR, this, METHOD, "CYNQ0015E");
            _serviceState = ServiceStates.SERVICE_FAILED_JOIN;
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
            }
            return;
        }

        // Reached only when export, table store and join have all succeeded.
        _serviceState = ServiceStates.SERVICE_RUNNING;
        MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "CYNQ0016I");
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
        }
    }

    /**
     * Stop <code>KernelProxyService</code> 
     */
    public void stopService() throws RemoteException {
        // Set before anything else so that callers polling the state see the shutdown in progress
        // at once.
        _serviceState = ServiceStates.SERVICE_SHUTDOWN_IN_PROCESS;
        final String METHOD = "stopService()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }

        // KernelProxyService leaves Kernel
        try {
            // A failure to leave is logged but not rethrown, so the unexport and cleanup below
            // still run.
            leave(_serviceId);
            if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            	TRC_LOGGER.log(
                    LogLevel.DEBUG_MIN,
                    this,
                    METHOD,
                    "KernelProxyService is leaving kernel");
            }
        } catch (KernelException e) {
        	TRC_LOGGER.log(
                LogLevel.ERROR,
                this,
                METHOD,
                "KernelProxyService failed to leave kernel");
        	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
        }

        // Passing true unexports even when remote calls are still in progress, so shutdown does
        // not wait for clients.
        UnicastRemoteObject.unexportObject(_service, true);
        
        //Unregister the login stub from RMI registry
        if(loginStub_ != null) {
        	// Non-null only when security was enabled and the stub registered without error; a
        	// failed creation resets it to null.
        	loginStub_.unregister();
        }
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.log(
            LogLevel.DEBUG_MIN,
            this,
            METHOD,
            "unexport KernelProxyService successfully");
        }
        // Drops every registered service, proxy and AVM entry, so a later start begins with an
        // empty table.
        _table.clear();
        _serviceState = ServiceStates.SERVICE_SHUTDOWN;
        MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "CYNQ0017I");
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
        }
    }

    /**
     * get the service state
     */
    public int getServiceState() throws RemoteException {
        return _serviceState;
    }

    /**
     * Join the KernelProxyService when AVM or DC probes initialize
     */
    public String joinProxy(
        MarshalledObject obj,
        ServiceAttribute attr,
        Object leaseObj)
        throws RemoteException {
        final String METHOD =
            "joinProxy(MarshalledObject mobj, ServiceAttribute attr, Object leaseObj)";

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            // declare StringBuffer for log message
            StringBuffer logBuff = new StringBuffer();
            logBuff
                .append(attr.getComponentID())
                .append(" joins KernelProxyService...");

            TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, logBuff.toString());
        }

        // When the joining probe sent a controller login stub, the server-side stub is stored in
        // its place; any other object is stored unchanged.
        MarshalledObject marObj = getDelegateIfLoginStub(obj);
        _table.putService(attr, marObj);

        // Only controller joins carry AVM data in leaseObj; every other service is just stored in
        // the table.
        if (attr.getServiceName().equals("PPECONTROLLER")) {
            // add the ServiceAttribute along with AVMData while AVM join the KernelProxy
            try {
                // The wrapper reads the component id, enabled flag and mod level by reflection;
                // they are stored under the joining component id, which leaveProxy later uses to
                // find the probe id.
                _table.putAVMData(attr.getComponentID(), new ControllerAVMDataWrapper(leaseObj));
            } catch (RemoteException e) {
            	TRC_LOGGER.log(LogLevel.ERROR, this, METHOD,
                        "Failed to get ControllerAVMData");
            	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
                if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD,
	                    attr.getComponentID());
	            }
                // A bad leaseObj does not undo the join: the service stays in the table without
                // AVM data, and the component id is still returned.
                return attr.getComponentID();
            }
        }
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, attr.getComponentID());
        }
        
        return attr.getComponentID();
    }

    /**
     * lookup a ServiceProxy from ServiceTable by service name
     */
    public ServiceProxy lookupProxy(String serviceName) throws RemoteException {
        final String METHOD = "lookupProxy(String serviceName)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            StringBuffer serviceLookMsg = new StringBuffer();
            serviceLookMsg.append("looks up KernelProxyService for ").append(
                serviceName);
            TRC_LOGGER.log(
                LogLevel.DEBUG_MIN,
                this,
                METHOD,
                serviceLookMsg.toString());
        }

        // The attribute holds only the name and the lease is null, so a caller gets the stored
        // object but not the component id or port it was registered with.
        ServiceProxy sp =
            new ServiceProxy(
                _table.getProxy(serviceName),
                new ServiceAttribute(serviceName),
                null);
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, sp);
        }

        return sp;
    }

    /**
     * Leave the KernelProxyService when AVM or DC probes stop
     * 
     * @param octigateId probe component id
     */
    public void leaveProxy(String octigateId) throws RemoteException {
        final String METHOD = "leaveProxy(String octigateId)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            StringBuffer logBuff = new StringBuffer();
            logBuff.append(octigateId).append(" leaves KernelProxyService...");

            TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, logBuff.toString());
        }

        // The attribute is read before removal because its service name decides whether the
        // controller cleanup below is needed.
        ServiceAttribute attr = _table.getServiceAttribute(octigateId);
        _table.removeService(octigateId);
        if (attr != null) {
            if (attr.getServiceName().equals("PPECONTROLLER")) {
                // remove the PROBE ID as well
                ControllerAVMDataWrapper avmData =
                    (ControllerAVMDataWrapper) _table.getAVMData(octigateId);
                // No wrapper means the AVM data could not be read at join time, so only the
                // service entry removed above existed.
                if (avmData == null)
                    return;
                String probeID = avmData.getProbeId();
                // The controller's probe id is also removed as a service key, together with its
                // AVM entry, so both go when the controller leaves.
                _table.removeService(probeID);
                _table.removeAVMData(octigateId);
            }
        }
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
        }
    }

    /**
     * list all the service information in ServiceTable
     * 
     * @return ServiceProxyList   list holds all available service's information
     */
    public ServiceProxyList listAllServices() throws RemoteException {
        final String METHOD = "listAllServices()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }
        try {
        	if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        		TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, _table.getAllServices());
        	}
            return _table.getAllServices();
        } catch (RuntimeException e) {
        	TRC_LOGGER.log(LogLevel.ERROR, this, METHOD,
                    "Failed to get all services");
        	TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
        	if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        		TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
        	}
            // Runtime failures from the table become a RemoteException carrying the original
            // message, so remote callers always get a checked error.
            throw new RemoteException("Failed to get all services " + e);
        }
    }

    /**
     * Remove all services from the ServiceTable
     */
    public void removeAllServices() throws RemoteException {
        final String METHOD = "removeAllService()";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
        }

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
                "remove all dc stubs ...");
        }
        // Clears registered services only; this proxy's own export and kernel membership stay in
        // place.
        _table.removeAllServices();

        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
        	TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
        }
    }

    /**
     * Return the server stub delegate if the marshalled object holds a probe
     * controller login stub, else the marshalled object itself.
     */
    private MarshalledObject getDelegateIfLoginStub(MarshalledObject mObject)
        throws RemoteException {    
        MarshalledObject result = mObject;
        final String METHOD = "getDeledateIfLoginStub(MarshalledObject mObject)";
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
        }          
        
        try {
            // Deserializes the contents, so a class the proxy cannot load or a null content both
            // end in the RemoteException below.
            Object loginStub = mObject.get();
            
            // A substring test on the class name, so any class whose name contains that text is
            // treated as a controller login stub.
            if (loginStub
                .getClass()
                .getName()
                .indexOf("com.welnomex.probe.nodeauth.ProbeControllerLogin")
                != -1) {
                // The user id comes from the nodeauth.userid system property and falls back to the
                // literal default when that property is not set.
                ServerLoginHelper.setUserId(System.getProperty("nodeauth.userid", "lumaraproxy"));
                ServerLoginHelper helper = ServerLoginHelper.getInstance();
    
                // The helper turns the login stub into the marshalled server stub that is stored
                // in place of the original object.
                result = helper.getServerStub((Remote) loginStub);
            }
        
        } catch (Throwable exc) {
            TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, exc);
            // Every failure, including errors, is wrapped so that joinProxy reports it to the
            // remote caller as a RemoteException.
            throw new RemoteException(exc.getMessage(), exc);
        }
        
         
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD, result);
        }            
        
        return result;
    }
    
    
    /**
     * Return the Proxy Remote object to register in the RMI Registry.
     * If port consolidator security is enabled, a Proxy login stub object is returned,
     * else the original remote object.
     * @param rmiPort The RMI port to export the remote Proxy object on.
     * @return a Remote object to register in the RMI  registry.
     * @exception RemoteException If an error occurred when exporting the registry stub.
     */
    private Remote initializeExportStub(int rmiPort)
        throws RemoteException, java.io.IOException {
        final String METHOD = "initializeExportStub(int rmiPort)";
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
        }

        // Any value other than true, ignoring case, leaves security off: "TRUE" enables it, while
        // "yes" or a missing property do not.
        String securityProperty = System.getProperty("security.enabled");
        boolean securityEnabled = false;
        
        // The remote object to return.
        Remote remoteObj = this;

        // Checks whether port consolidator security is enabled or not.
        if (securityProperty != null
            && securityProperty.equalsIgnoreCase("true")) {
            securityEnabled = true;
        } else if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.log(
                LogLevel.DEBUG_MIN,
                this,
                METHOD,
                "Port Consolidator security is NOT enabled");
        }

        if (securityEnabled) {
            // At this point security is enabled. We must return the proxy login stub object.
            try {
                // The login stub wraps this service on the same RMI port and is registered before
                // it is returned, so the kernel receives the stub and not this object.
                loginStub_ = new ProxyLoginStubImpl(_service, rmiPort);
                loginStub_.register();
                remoteObj = loginStub_;

                if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                    TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "Port Consolidator security is enabled");
                }
            } catch (Throwable exc) {
                TRC_LOGGER.log(
                    LogLevel.ERROR,
                    this,
                    METHOD,
                    "Error occured when creating ProxyLoginStubImpl");
                TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, exc);
                // Cleared so that stopService does not try to unregister a stub that was never
                // fully set up.
                loginStub_ = null;
                throw new RemoteException("Error occured when creating ProxyLoginStubImpl", exc);
            }
        }
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD, remoteObj);
        }
        
        return remoteObj;        
    }
}
