/*
 * Remote login endpoint that returns a serialized remote object to callers who pass the checks in
 * ServerLoginHelper. The constructor sets the helper's user id, wraps the delegate and creates the
 * helper instance. register exports this object over RMI on the given port, and unregister
 * withdraws it. login has the helper check the credentials and returns the wrapped delegate only
 * if no exception is thrown.
 */
package com.welnomex.proxy.nodeauth;

import com.welnomex.proxy.ProxyConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;

public class ProxyLoginStubImpl implements LoginStubIntf, ProxyConstants {

	public static final String COPYRIGHT = "Licensed Materials - Property of Velbrook\n\n\n"
			+ "(C) Copyright Velbrook Corp. 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Velbrook Corp."
			+ "\n\n@(#)70   1.3   ppe.proxy/src/java/com/welnomex/proxy/nodeauth/ProxyLoginStubImpl.java, am_ppe.proxy, itcam6, 20070630_FP6 6/14/05 19:24:22\n"; //$NON-NLS-1$

	/**
	 * Transient, so it is left out when this object itself is serialized; the constructor sets it
	 * once.
	 */
	private transient MarshalledObject delegate_ = null;

	private int rmiPort_ = -1;

	private String uid_ = "lumaraproxy"; // Default User Id

	public ProxyLoginStubImpl(Remote delegate, int port) throws Exception {
		final String METHOD = "ProxyLoginStubImpl(Remote delegate, int port)"; //$NON-NLS-1$
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
		}
		// The user id comes from the nodeauth.userid system property and falls back to the same
		// default as the field.
		uid_ = System.getProperty("nodeauth.userid", "lumaraproxy"); //$NON-NLS-1$ //$NON-NLS-2$
		ServerLoginHelper.setUserId(uid_);
		// Wrapping serializes the delegate at this point, so every later login call returns the
		// same serialized form.
		delegate_ = new MarshalledObject(delegate);
		rmiPort_ = port;
		// Create the ServerLoginHelper instance.
		// If there is some failure here, then an Ex will be thrown.
		ServerLoginHelper.getInstance();
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD);
		}

	}

	public void register() throws RemoteException {
		UnicastRemoteObject.exportObject(this, rmiPort_);
	}

	public void unregister() throws RemoteException {
		// Passing true forces the removal even while calls are still in progress.
		UnicastRemoteObject.unexportObject(this, true);
	}

	/**
	 * Login to the proxy server
	 * 
	 * @return MarshalledObject containing the delegate_
	 */
	public MarshalledObject login(X509Certificate cert, byte[] signature,
			String uid, String pswd, String ipadd) throws RemoteException {
		final String METHOD = "login(X509Certificate cert, byte[] signature, String uid, String pswd, String ipadd)"; //$NON-NLS-1$
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MID, this, METHOD);
		}
		try {
			ServerLoginHelper serHelp = ServerLoginHelper.getInstance();
			serHelp.login(cert, signature, uid, pswd, ipadd);
		} catch (Throwable exc) {
			TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, exc);
			// Any failure from the helper, even an Error, reaches the remote caller as a
			// RemoteException that carries the cause.
			throw new RemoteException(
					"Lumara Proxy: Security Exception", exc); //$NON-NLS-1$
		}
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MID)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MID, this, METHOD, delegate_);
		}
		return delegate_;
	}

}
