package com.rsa.sslj.handshake;

/** A set of null-safe methods dedicated to array copies.
 */
public final class ArrayCopies
{

    private ArrayCopies()
    {
        // Empty
    }

    /**
     * Null safe
     * @param orig
     * @return cloned byte array
     */
    public static byte[] copyBytes(byte[] orig)
    {
        // The clone is a new array of the same length, so later writes to orig do not reach the
        // result.
        return orig == null? null : (byte[]) orig.clone();
    }

    /**
     * Null safe, copies each inner array too.
     * @param orig
     * @return cloned byte array of arrays
     */
    public static byte[][] copyBytes2D(byte[][] orig)
    {
        if (orig == null)
        {
            return (byte[][]) null;
        }
        // Each row is cloned separately, so the result shares no row with orig. Null rows stay
        // null.
        byte[][] dest = new byte[orig.length][];
        for (int i = 0; i < orig.length; i++)
        {
            dest[i] = copyBytes(orig[i]);
        }
        return dest;
    }

    /**
     * Null safe
     * @param orig
     * @return cloned short array
     */
    public static short[] copyShorts(short[] orig)
    {
        return (orig == null)? null : (short[]) orig.clone();
    }

    /**
     * Null safe
     * @param orig
     * @return cloned int array
     */
    public static int[] copyInts(int[] orig)
    {
        return (orig == null)? null : (int[]) orig.clone();
    }

    /**
     * Null safe
     * @param orig
     * @return cloned long array
     */
    public static long[] copyLongs(long[] orig)
    {
        return (orig == null)? null : (long[]) orig.clone();
    }

    /**
     * Null safe
     * @param orig
     * @return cloned char array
     */
    public static char[] copyChars(char[] orig)
    {
        return (orig == null)? null : (char[]) orig.clone();
    }

    /**
     * Null safe
     * @param orig
     * @return cloned String array
     */
     public static String[] copyStrings(String[] orig)
    {
        // A shallow clone is enough here because String instances are immutable.
        return (orig == null)? null : (String[]) orig.clone();
    }
}
