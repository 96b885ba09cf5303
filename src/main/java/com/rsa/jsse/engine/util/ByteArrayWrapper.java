/*
 * Lets a byte array act as a hash map key or set member by comparing and hashing its contents
 * rather than its identity.
 */
package com.rsa.jsse.engine.util;

import java.util.Arrays;

/**
 * Wrapper for byte[] with content-based equals and hashCode.
 */
public class ByteArrayWrapper {
	private final byte[] bytes;

	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public byte[] getBytes() {
		return bytes.clone();
	}
	
	public int hashCode() {
		if (bytes == null) {
			return 0;
		} else {
			int p = 1;
			for (int i = 0; i < bytes.length; i++) {
				// Base-17 rolling hash over signed bytes: {1, 2} gives (1*17+1)*17+2 = 308.
				p = p * 17 + bytes[i];
			}
			return p;
		}
	}
	
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final ByteArrayWrapper other = (ByteArrayWrapper) obj;
	
		if (!Arrays.equals(bytes, other.bytes))
			return false;
		return true;
	}
}
