package com.rsa.sslj.tls;

/**
 *  To clean up arrays from which we no longer need the data.
 *
 */
public final class ArrayWiper
{
	/**
	 * No instances are made; all methods are static.
	 */
	private ArrayWiper()
	{
	}

	// create a single array of zeroed bytes of a fixed length - this can be
	// referenced from a copy routine to fill the arrays in
	private static final byte[] zeroBytes = new byte[1024];
	/**
	 * Each zero source holds 1024 bytes: 512 shorts, 256 ints, 128 longs and 512 chars. They are
	 * never written, so they stay all zero.
	 */
	private static final short[] zeroShorts = new short[zeroBytes.length >> 1];
	private static final int[] zeroInts = new int[zeroShorts.length >> 1];
	private static final long[] zeroLongs = new long[zeroInts.length >> 1];
	private static final char[] zeroChars = new char[zeroShorts.length];

	// ==================================================================
	// === byte arrays ==================================================
	// ==================================================================

	/**
 	*  Wipe a byte array with 0s.
 	*/
	public static void clear(byte[] array)
	{
		// A null array is ignored rather than rejected.
		if (array == null)
		{
			return;
		}
		clear(array, 0, array.length);	
	}

	/**
	 *  Wipe a range of a byte array by writing in 0s, from offset up to
	 *  (not including) the index given by length.
	 */
	public static void clear(byte[] array, int offset, int length)
	{
		if (array == null)
		{
			return;
		}
		// length is an end index, not a count: offset 100 and length 2148 clear 2048 bytes in two
		// 1024-byte copies. Nothing is written when length is not above offset. An end past the
		// array makes System.arraycopy throw IndexOutOfBoundsException.
		int remaining = length - offset;
		while (remaining > 0)
		{
			int toCopy = remaining;
			if (toCopy > zeroBytes.length)
			{
				toCopy = zeroBytes.length;
			}
			// Copying from the shared zero block limits each step to 1024 bytes and allocates
			// nothing.
			System.arraycopy(zeroBytes, 0, array, offset, toCopy);
			offset += toCopy;
			remaining = length - offset;
		}
	}

	/**
 	*  Wipe a list of byte arrays with 0s.
 	*/
	public static void clear(byte[][] array)
	{
		if (array == null)
		{
			return;
		}
		// Null entries are skipped, since clear(byte[]) ignores them. Only the contents are
		// zeroed; the outer array keeps its references.
		for (int i = 0; i < array.length; i++)
		{
			clear(array[i]);
		}
	}

	// ==================================================================
	// === short arrays =================================================
	// ==================================================================

	/**
 	*  Wipe a short array with 0s.
 	*/
	public static void clear(short[] array)
	{
		if (array == null)
		{
			return;
		}
		// Same chunked loop as for bytes, over the whole array, 512 shorts per copy.
		int offset = 0;
		int remaining = array.length - offset;
		while (remaining > 0)
		{
			int toCopy = remaining;
			if (toCopy > zeroShorts.length)
			{
				toCopy = zeroShorts.length;
			}
			System.arraycopy(zeroShorts, 0, array, offset, toCopy);
			offset += toCopy;
			remaining = array.length - offset;
		}
	}

	// ==================================================================
	// === integer arrays ===============================================
	// ==================================================================

	/**
 	*  Wipe an int array with 0s.
 	*/
	public static void clear(int[] array)
	{
		if (array == null)
		{
			return;
		}
		// Same chunked loop, 256 ints per copy.
		int offset = 0;
		int remaining = array.length - offset;
		while (remaining > 0)
		{
			int toCopy = remaining;
			if (toCopy > zeroInts.length)
			{
				toCopy = zeroInts.length;
			}
			System.arraycopy(zeroInts, 0, array, offset, toCopy);
			offset += toCopy;
			remaining = array.length - offset;
		}
	}

	// ==================================================================
	// === long arrays ==================================================
	// ==================================================================

	/**
 	*  Wipe a long array with 0s.
 	*/
	public static void clear(long[] array)
	{
		if (array == null)
		{
			return;
		}
		// Same chunked loop, 128 longs per copy.
		int offset = 0;
		int remaining = array.length - offset;
		while (remaining > 0)
		{
			int toCopy = remaining;
			if (toCopy > zeroLongs.length)
			{
				toCopy = zeroLongs.length;
			}
			System.arraycopy(zeroLongs, 0, array, offset, toCopy);
			offset += toCopy;
			remaining = array.length - offset;
		}
	}

	// ==================================================================
	// === char array ==================================================
	// ==================================================================

	/**
 	*  Wipe a char array with nulls.
 	*/
	public static void clear(char[] array)
	{
		if (array == null)
		{
			return;
		}
		int offset = 0;
		int remaining = array.length - offset;
		while (remaining > 0)
		{
			int toCopy = remaining;
			if (toCopy > zeroChars.length)
			{
				toCopy = zeroChars.length;
			}
			System.arraycopy(zeroChars, 0, array, offset, toCopy);
			offset += toCopy;
			remaining = array.length - offset;
		}
	}
}
