/*
 * Static helpers that convert bytes to lowercase hex, to and from big-endian integers, trim the
 * sign byte from unsigned BigIntegers, and build string arrays.
 */
package com.rsa.sslj.tls;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class ByteUtil2
{
	/**
	 * Writes two hex digits per byte, high nibble first, so 0xA5 becomes "a5".
	 */
	public static String toHex(byte[] b, int offset, int len)
	{
		char[] c = new char[len*2];
		for (int i = 0; i < len; ++i)
		{
			c[i*2] = Character.forDigit((b[i+offset] >>> 4) & 0xf, 16);
			c[i*2+1] = Character.forDigit(b[i+offset] & 0xf, 16);
		}
		return new String(c);
	}

	public static String toHex(byte[] b)
	{
		return toHex(b, 0, b.length);
	}

	public static Integer toInteger(byte[] b)
	{
		return new Integer(readInt(b, 0, b.length));
	}

	public static int toInt(byte[] b)
	{
		return readInt(b, 0, b.length);
	}

	/**
	 * Reads len bytes as a big-endian value, so {0x01, 0x02} gives 258. With more than four bytes
	 * the earliest ones are shifted out, and four bytes whose top bit is set give a negative int.
	 */
	public static int readInt(byte[] b, int offset, int len)
	{
		int val = 0;
		for (int i = 0; i < len; ++i)
		{
			val <<= 8;
			val += (int)(b[i+offset] & 0xff);
		}
		return val;
	}

	/** Removes extraneous sign bits from an unsigned BigInteger */
	public static byte[] toUnsignedBytes(BigInteger bi)
	{
		// toByteArray adds a leading zero byte when the top bit is set, so 255 gives {0x00, 0xFF},
		// which is trimmed to {0xFF}. The single zero byte for the value 0 is kept.
		byte[] data = bi.toByteArray();
		if (data[0] != 0) return data;
		else if (data.length == 1) return data;
		else
		{
			byte[] tmp = new byte[data.length - 1];
			System.arraycopy(data, 1, tmp, 0, tmp.length);
			return tmp;
		}
	}

	/** Writes the contents of a long into a specified byte array at a specified
		offset.  You must ensure that data has at least 8 bytes remaining
		once offset is reached. */
	public static void writeLong(long l, byte[] dest, int offset)
	{
		// Big-endian: the most significant byte goes at offset.
		dest[offset] = (byte) (l >> 56);
		dest[offset+1] = (byte) (l >> 48);
		dest[offset+2] = (byte) (l >> 40);
		dest[offset+3] = (byte) (l >> 32);
		dest[offset+4] = (byte) (l >> 24);
		dest[offset+5] = (byte) (l >> 16);
		dest[offset+6] = (byte) (l >> 8);
		dest[offset+7] = (byte) l;
	}

	public static byte[] toBytes(long l)
	{
		byte[] b = new byte[8];
		writeLong(l, b, 0);
		return b;
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		int al = a.length;
		int bl = b.length;
		byte[] result = new byte[al+bl];
		System.arraycopy(a, 0, result, 0, al);
		System.arraycopy(b, 0, result, al, bl);
		return result;
	}

	public static String[] toStringArray(Object[] o)
	{
		if (o == null) return null;
		else return toStringArray(Arrays.asList(o));
	}

	/**
	 * Null input gives null. Each element's toString is taken in iteration order, so a null
	 * element throws NullPointerException.
	 */
	public static String[] toStringArray(Collection c)
	{
		if (c == null) return null;
		else
		{
			String[] s = new String[c.size()];
			int i = 0;
			for (Iterator iter = c.iterator(); iter.hasNext(); )
				s[i++] = iter.next().toString();
			return s;
		}
	}
}
