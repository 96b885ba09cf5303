package com.rsa.sslj.tls;

import java.math.BigInteger;

/**
 * Utility methods for handling byte arrays.
 */

public abstract class ByteUtil 
{
	
	/**
	 * Convert to hex
	 * 
	 * @param	bytes - byte array to be converted
	 * @param	offset - offset of data to be converted
	 * @param	length - length of data to be converted
	 * @return	Hex string
	 */
	
	public static String toHex(byte[] bytes, int offset, int length)
	{
		char[] hex = new char[2 * length];
		for (int i = 0; i < length; i++) 
		{
			// Shift the sign-extended byte, then mask, e.g. byte 0xA5 gives 'a' then '5'; forDigit
			// yields lowercase letters.
			int h = (bytes[i + offset] >>> 4) & 0x0f;
			int l = bytes[i + offset] & 0x0f;
			hex[2 * i] = Character.forDigit(h, 16);
			hex[2 * i + 1] = Character.forDigit(l, 16);
		}
		
		return new String(hex);
	}

	/**
	 * Convert to hex
	 * 
	 * @param	bytes - byte array to be converted
	 * @return	Hex string
	 */
	
	public static String toHex(byte[] bytes)
	{
		return toHex(bytes, 0, bytes.length);
	}
	
	/**
	 * Convert byte array to Integer
	 * 
	 * @param	bytes - byte array to be converted
	 * @return	Result of conversion
	 */
	
	public static Integer toInteger(byte[] bytes)
	{
		return new Integer(readInt(bytes, 0, bytes.length));
	}
	
	/**
	 * Convert byte array to integer
	 * 
	 * @param	bytes - byte array to be converted
	 * @return	Result of conversion
	 */
	
	public static int toInt(byte[] bytes)
	{
		return readInt(bytes, 0, bytes.length);
	}
	
	/**
	 * Convert byte array to integer
	 * 
	 * @param	bytes - byte array to be converted
	 * @param	index - starting byte offset in array
	 * @param	length - maximum number of bytes to use for conversion
	 * @return	Result of conversion
	 */
	
	public static int readInt(byte[] bytes, int index, int length)
	{
		// Big-endian; e.g. {0x01, 0x02} gives 258. With more than four bytes the high bytes shift
		// out, and four bytes with the top bit set give a negative result.
		int value = 0;
		
		for (int i = 0; i < length; i++)
		{
			value = (value << 8) + (bytes[index + i] & 0xff);
		}
		
		return value;
	}
	
	/**
	 * Convert big integer to byte array of unsigned bytes, with no leading zero
	 * byte.
	 * 
	 * @param	value - The value to be converted to bytes
	 * @return	byte array corresponding to integer
	 */
	
	public static byte[] toUnsignedBytes(BigInteger value)
	{
		byte[] temp = value.toByteArray();
		// toByteArray adds a leading zero byte when the top bit is set, e.g. 255 gives {0x00,
		// 0xFF}, returned as {0xFF}. Zero stays {0}; negative values keep their two's complement
		// form.
		if (temp[0] != 0 || temp.length == 1)
		{
			return temp;
		}
		
		byte[] result = new byte[temp.length - 1];
		System.arraycopy(temp, 1, result, 0, result.length);
		return result;
	}
	
	/**
	 * Write a long to byte array.
	 * 
	 * @param	value - value to be written
	 * @param	array - array that value is to be written to
	 * @param	offset - offset in array to write to
	 */
	
	public static void writeLong(long value, byte[] array, int offset)
	{
		// Big-endian, eight bytes; the array needs at least offset + 8 bytes.
		array[offset++] = (byte)(value >> 56);
		array[offset++] = (byte)(value >> 48);
		array[offset++] = (byte)(value >> 40);
		array[offset++] = (byte)(value >> 32);
		array[offset++] = (byte)(value >> 24);
		array[offset++] = (byte)(value >> 16);
		array[offset++] = (byte)(value >> 8);
		array[offset++] = (byte)(value);
	}
	
	/**
	 * Concatenate one byte array to another.
	 * 
	 * @param	bytes1 - First byte array
	 * @param	bytes2 - Second byte array
	 * @return	Concatenated byte array
	 */
	
	public static byte[] concat(byte[] bytes1, byte[] bytes2)
	{
		int length1 = bytes1.length;
		int length2 = bytes2.length;
		byte[] bytes = new byte[length1 + length2];
		System
			.arraycopy(bytes1, 0, bytes, 0, length1);
		System
			.arraycopy(bytes2, 0, bytes, length1, length2);
		
		return bytes;
	}
	
	
	/**
	 * Convert an array of objects to an array of strings by calling toString()
	 * on each of the source objects and placing the string result in the target
	 * array.
	 * 
	 * @param	objects - array of objects to be converted
	 * @return	Array of strings corresponding to objects
	 */
	
	public static String[] toStringArray(Object[] objects)
	{
		if (objects == null)
		{
			return null;
		}
		String[] strings = new String[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			// A null element throws NullPointerException.
			strings[i] = objects[i].toString();
		}
		return strings;
	}

}
