// Stand-in for the Gnutella core: a query's 16-byte id.
package com.limegroup.gnutella;

import java.math.BigInteger;

public class GUID {
	private final byte[] bytes;

	public GUID(byte[] bytes) {
		this.bytes = bytes;
	}

	public String toString() {
		return String.format("%032X", new BigInteger(1, bytes));
	}
}
