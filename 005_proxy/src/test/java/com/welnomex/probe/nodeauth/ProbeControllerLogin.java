package com.welnomex.probe.nodeauth;

import com.welnomex.proxy.nodeauth.LoginStubIntf;

import java.rmi.MarshalledObject;
import java.security.cert.X509Certificate;

/**
 * A probe controller's login stub, joined by value: login hands out the controller's stub.
 */
public class ProbeControllerLogin implements LoginStubIntf {
    private final MarshalledObject delegate;

    public ProbeControllerLogin(MarshalledObject delegate) {
        this.delegate = delegate;
    }

    public MarshalledObject login(X509Certificate cert, byte[] signature, String uid, String pswd, String ipadd) {
        return delegate;
    }
}
