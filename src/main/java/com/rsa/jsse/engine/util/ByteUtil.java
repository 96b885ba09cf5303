package com.rsa.jsse.engine.util;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Contains various methods for manipulating byte arrays, integers, and other intermediate values.
 */
public abstract class ByteUtil {

  
    /**
     * Converts any byte array to a hex string.
     * @param input the byte array to convert to a string
     * @param start the offset to start copying bytes
     * @param length the number of bytes to copy
     * @return a String containing the hex value in the input byte array
     */
    public static String toHex(byte[] input, int start, int length) {
        char[] str = new char[length*2];

        for (int i = 0; i < length; i++) {
            str[2*i] = Character.forDigit((input[i+start] >>> 4) & 0xF, 16);
            str[2*i+1] = Character.forDigit(input[i+start] & 0xF, 16);
        }
        return new String(str);
    }

    /**
     * Converts any byte array to a hex string.
     * @param input the byte array to convert to a string
     * @return a String containing the hex value in the input byte array
     */
    public static String toHex(byte[] input) {
        return toHex(input, 0, input.length);
    }
    
    public static Integer toInteger(byte[] input) {
        return new Integer(toInt(input, 0, input.length));
    }

    public static int toInt(byte[] input) {
        return toInt(input, 0, input.length);
    }
    
    public static int toInt(byte[] input, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) + (input[i+offset] & 0xff);
        }
        return(value);
    }

    public static byte[] toUnsignedBytes(BigInteger a) {
        byte[] b;
        b = a.toByteArray();
        if (b[0] == 0x0) {
            if (b.length == 1) {
                return b;
            }
            byte[] c;
            c = new byte[b.length - 1];
            System.arraycopy(b, 1, c, 0, c.length);
            return c;
        }
        return b;
    }

    /**
     * Writes a long to a byte buffer in big-endian format.
     */
    public static void writeLong(final long v, final byte[] b, final int off) {
        b[off + 0] = (byte) (v >> 56);
        b[off + 1] = (byte) (v >> 48);
        b[off + 2] = (byte) (v >> 40);
        b[off + 3] = (byte) (v >> 32);
        b[off + 4] = (byte) (v >> 24);
        b[off + 5] = (byte) (v >> 16);
        b[off + 6] = (byte) (v >>  8);
        b[off + 7] = (byte) (v >>  0);
    }
    
    /**
     * Converts a long into a byte array using big-endian byte ordering.
     * @param v the long value to be converted
     */
    public static byte[] toBytes(final long v) {
        final byte[] b = new byte[8];
        writeLong(v, b, 0);
        return b;
    }

    /**
     * Concatenates the second byte array onto the end of the first, and returns the new array.
     */
    public static byte[] concat(byte[] a, byte[] j)
    {
        int tmpLen1 = a.length, tmpLen2 = j.length;

        byte[] tmpbuf = new byte[tmpLen1 + tmpLen2];
        System.arraycopy(a, 0, tmpbuf, 0, tmpLen1);
        System.arraycopy(j, 0, tmpbuf, tmpLen1, tmpLen2);
        return tmpbuf;
    }

    /**
     * Returns the bytes without their leading zero bytes (a DH shared secret, RFC 5246 8.1.2).
     */
    public static byte[] stripLeadingZeros(byte[] b)
    {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return i == 0 ? b : Arrays.copyOfRange(b, i, b.length);
    }

    /**
     * Converts the Object array into a String array.
     */
    public static String[] toStringArray(Object[] oarr) {
    	if (oarr == null)
    		return null;
        return toStringArray(Arrays.asList(oarr));
    }
    
    /**
     * Converts the Collection into a String array.
     */
    public static String[] toStringArray(Collection o) {
    	if (o == null)
    		return null;
        String[] sarr = new String[o.size()];
        int i=0;
        for (Iterator it = o.iterator() ; it.hasNext() ; ) {
            Object obj = it.next();
            sarr[i++] = obj.toString();
        }
        return sarr;
    }
    

} // class ByteUtil
