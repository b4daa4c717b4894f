package com.welnomex.proxy.nodeauth;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

/**
 * <P>
 * Node authentication of the proxy: it accepts logins of the configured user only, and logs in
 * as that user to a probe's login stub.
 */
public class ServerLoginHelper {

    private static volatile String userId_ = null;

    private static ServerLoginHelper instance_ = null;

    /**
     * Set the configured user id.
     */
    public static void setUserId(String uid) {
        userId_ = uid;
    }

    public static synchronized ServerLoginHelper getInstance() {
        if (instance_ == null) {
            instance_ = new ServerLoginHelper();
        }
        return instance_;
    }

    /**
     * Log in to a probe's login stub as the configured user.
     * 
     * @return the probe's server stub the login returns
     */
    public MarshalledObject getServerStub(Remote probeLoginStub) throws RemoteException {
        return ((LoginStubIntf) probeLoginStub).login(null, null, userId_, null, null);
    }

    /**
     * Accept a login of the configured user.
     * 
     * @exception SecurityException if uid is not the configured user
     */
    public void login(X509Certificate cert, byte[] signature, String uid,
            String pswd, String ipadd) {
        if (!userId_.equals(uid)) {
            throw new SecurityException("Login refused for user " + uid);
        }
    }
}
