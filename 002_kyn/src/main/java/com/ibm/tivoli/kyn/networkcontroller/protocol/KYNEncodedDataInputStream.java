package com.ibm.tivoli.kyn.networkcontroller.protocol;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * KYNEncodedDataInputStream. <br><br>
 *
 * Reads encoded data off an InputStream. The encoding, in the big-endian forms of
 * java.io.DataOutput: an int count of values, then for each value an int tag, a byte kind and the
 * value itself, a long for NUMERIC_VALUE or a modified-UTF-8 string (writeUTF) for STRING_VALUE.
 */
public class KYNEncodedDataInputStream extends DataInputStream {

	/**
	 * Kind byte of a value written as a long.
	 */
	public static final byte NUMERIC_VALUE = 0;

	/**
	 * Kind byte of a value written with writeUTF.
	 */
	public static final byte STRING_VALUE = 1;

	public KYNEncodedDataInputStream(InputStream _InputStream) {
		super(_InputStream);
	}
}
