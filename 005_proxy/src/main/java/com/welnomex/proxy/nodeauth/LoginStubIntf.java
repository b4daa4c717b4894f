/*
 * Remote login contract: a caller passes a certificate, a signature, a user id, a password and an
 * IP address, and gets back a marshalled object.
 */
package com.welnomex.proxy.nodeauth;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

public interface LoginStubIntf extends Remote, Serializable {

	public static final String COPYRIGHT = "Licensed Materials - Property of Velbrook\n\n\n"
			+ "(C) Copyright Velbrook Corp. 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Velbrook Corp."
			+ "\n\n@(#)69   1.2   ppe.proxy/src/java/com/welnomex/proxy/nodeauth/LoginStubIntf.java, am_ppe.proxy, itcam6, 20070630_FP6 1/11/05 13:01:38\n"; //$NON-NLS-1$

	/**
	 * Declared to throw RemoteException because RMI requires that of every method on a Remote
	 * interface.
	 */
	public MarshalledObject login(X509Certificate cert, byte[] signature,
			String uid, String pswd, String ipadd) throws RemoteException;

}
