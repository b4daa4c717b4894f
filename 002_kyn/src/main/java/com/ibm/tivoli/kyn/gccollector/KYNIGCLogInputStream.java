/*
 * Defines the source of GC log bytes that the collector reads. connect and isConnected manage the
 * link, the three read forms and skip consume bytes, and length, offset and seek report or move
 * the position; seekSupported tells whether seeking is available. KYNIBMGCLogMessageHandler
 * receives one through its constructors and passes it to its superclass.
 */
package com.ibm.tivoli.kyn.gccollector;

import java.io.IOException;

/**
 * This interface is common contract to be followed by any GC Log
 * InputStream that needs to be used by the GC Collector
 */
interface KYNIGCLogInputStream {

    public static final String COPYRIGHT =  
		"Licensed Materials - Property of IBM\n" +
		"5724-L62\n\n\n" +
		"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)71   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIGCLogInputStream.java, am_itm.probe, itcam6, 20070630_FP6 5/19/05 16:49:07\n" ;

	public abstract boolean connect() throws IOException;

	public abstract int read() throws IOException;

	public abstract int read(byte[] buffer) throws IOException;

	public abstract int read(byte[] buffer, int offset, int length) throws IOException;

	public abstract void close() throws IOException;

	public abstract long skip(long count) throws IOException;

	public abstract long length() throws IOException;

	public abstract void seek(long position) throws IOException;

	public abstract long offset() throws IOException;

	public abstract boolean seekSupported();

	public abstract boolean isConnected();

}
