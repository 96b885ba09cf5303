package com.rsa.sslj.handshake;

import java.math.BigInteger;

/**
 * A set of static methods to convert between common primitive types and byte arrays.
 *
 */
public abstract class ByteUtils
{

    /**
     *
     * @param bytes
     * @param offset
     * @param length
     * @return a HEX representation of the bytes[] range
     */
    public static String toHex(byte[] bytes, int offset, int length)
    {
        // Two lowercase hex digits per byte, high nibble first. For example, (byte) 0xAB gives
        // "ab". Ranges are not checked: offset + length past the array throws
        // ArrayIndexOutOfBoundsException.
        char[] res = new char[length*2];
        for (int i = 0; i < length; i++)
        {
            // The byte is sign-extended to int before the shift, so the mask is what keeps only
            // the high nibble. (byte) 0xF3 gives 15.
            res[i * 2] = Character.forDigit((bytes[i + offset] >>> 4) & 0x0F, 16);
            res[i * 2 + 1] = Character.forDigit(bytes[i + offset] & 0x0F, 16);
        }
        return new String(res);
    }

    /**
     * @param bytes
     * @return a HEX representation of the whole bytes[]
     */
    public static String toHex(byte[] bytes)
    {
        // A null array throws NullPointerException.
        return toHex(bytes, 0, bytes.length);
    }


    /** Convert the whole bytes[] to an Integer.
     *
     * @param bytes
     * @return a new Integer that wrap the value
     */
    public static Integer toInteger(byte[] bytes)
    {
        // With more than 4 bytes, only the last four survive the shifts.
        return new Integer(toIntRange(bytes, 0, bytes.length));
    }


    /**
     * Convert the whole bytes[] to a big endian "unsigned integer".
     * This is by no means a general utility !!!
     * @param bytes
     * @return the int equivalent
     */
    public static int toInt(byte[] bytes)
    {
        return toIntRange(bytes, 0, bytes.length);
    }


    /**
     * Convert a bytes[] range to an unsigned integer.
     * Least significant bits are in bytes[start + length - 1]
     * Big endian
     * Does not check ranges
     * @param bytes
     * @param start
     * @param length Must be between 0 and 4
     * @return an unsigned integer
     */
    public static int toIntRange(byte[] bytes, int start, int length)
    {
        int ret = 0;
        for (int i = 0; i<length; i++)
        {
            // The 0xFF mask stops sign extension. {0x01, 0xFF} gives 0x01FF = 511. Four bytes with
            // the top bit set give a negative int.
            ret = (ret << 8) + (bytes[i + start] & 0xFF);
        }
        return ret;
    }

    /** Return b.toByteArray() without the first byte if it's not significant, i.e. it's zero, and it's not the only byte.
     * 
     * @param b
     * @return the unsigned big endian bytes of b
     */
    public static byte[] toUnsignedBytes(BigInteger b) {
        // toByteArray is minimal two's complement. A positive value whose top bit is set gets a
        // leading 0x00 sign byte: 255 gives {0x00, 0xFF}, returned as {0xFF}. Zero stays {0x00}.
        // Negative values start with a non-zero byte and come back unchanged.
        byte[] full = b.toByteArray();
        if (full[0] != 0)
            return full;
        else if (full.length == 1)
            return full;
        else {
            byte[] ret = new byte[full.length - 1];
            System.arraycopy(full, 1, ret, 0, ret.length);
            return ret;
        }
    }

    /**
     * Write a long as 8 big endian bytes starting at arr[start].
     */
    public static void writeLong(long i, byte[] arr, int start)
    {
        // The byte casts keep the low 8 bits of each shift. 1L writes seven 0x00 then 0x01. arr
        // needs room for start + 8.
        arr[start + 0] = (byte) (i >> 56);
        arr[start + 1] = (byte) (i >> 48);
        arr[start + 2] = (byte) (i >> 40);
        arr[start + 3] = (byte) (i >> 32);
        arr[start + 4] = (byte) (i >> 24);
        arr[start + 5] = (byte) (i >> 16);
        arr[start + 6] = (byte) (i >> 8);
        arr[start + 7] = (byte) i;
    }

    /**
     * Concat the two input arrays
     * @param arr1
     * @param arr2
     * @return the concatenated array
     */
    public static byte[] concat(byte[] arr1, byte[] arr2)
    {
        // Neither array may be null. A null array throws NullPointerException here.
        int len1 = arr1.length;
        int len2 = arr2.length;
        byte[] arr3 = new byte[len1 + len2];
        System.arraycopy(arr1, 0, arr3, 0, len1);
        System.arraycopy(arr2, 0, arr3, len1, len2);
        return arr3;
    }


    /** Create a String[] from an Object[] using Object.toString().
     *
     * @param arr
     * @return a new array containing all the String representations
     * of objects
     */
    public static String[] toStrings(Object[] arr)
    {
        if (arr == null)
        {
            return null;
        }
        String[] strings = new String[arr.length];
        for (int i=0;i<arr.length;i++)
        {
            // A null element throws NullPointerException.
            strings[i] = arr[i].toString();
        }
        return strings;
    }
}
