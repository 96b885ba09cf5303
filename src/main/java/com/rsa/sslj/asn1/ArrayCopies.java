package com.rsa.sslj.asn1;

/**
 * Convenience methods to make copies of arrays.
 */
public final class ArrayCopies {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private ArrayCopies() {}

    /**
     * Make a copy of a byte array.
     *
     * @param original
     *            the original array (can be null).
     *
     * @return a copy of the array, null if original was null.
     */
    public static byte[] cloneBytes(byte[] original) {
        // A cloned primitive array shares nothing with the original, so this is a full copy.
        return (original == null) ? null
            : (byte[]) original.clone();
    }

    /**
     * Make a deep copy of a byte bidimensional array.
     *
     * @param original
     *            the original array (can be null).
     *
     * @return a deep copy of the original array, null if original was null.
     */
    public static byte[][] cloneByteArrays(byte[][] original) {
        if (original == null) {
            return null;
        }

        // The outer array is new and each row is cloned separately, so writing to a row of the
        // copy leaves the original unchanged. Null rows stay null.
        byte[][] result = new byte[original.length][];
        for (int i = 0; i < original.length; i++) {
            result[i] = cloneBytes(original[i]);
        }

        return result;
    }

    /**
     * Make a copy of a short array.
     *
     * @param original
     *            the original array.
     *
     * @return a copy of the array, null if original was null.
     */
    public static short[] cloneShorts(short[] original) {
        return (original == null) ? null
            : (short[]) original.clone();
    }

    /**
     * Make a copy of a int array.
     *
     * @param original
     *            the original array.
     *
     * @return a copy of the array, null if original was null.
     */
    public static int[] cloneInts(int[] original) {
        return (original == null) ? null
            : (int[]) original.clone();
    }

    /**
     * Make a copy of a long array.
     *
     * @param original
     *            the original array.
     *
     * @return a copy of the array, null if original was null.
     */
    public static long[] cloneLongs(long[] original) {
        return (original == null) ? null
            : (long[]) original.clone();
    }

    /**
     * Make a copy of a char array.
     *
     * @param original
     *            the original array.
     *
     * @return a copy of the array, null if original was null.
     */
    public static char[] cloneChars(char[] original) {
        return (original == null) ? null
            : (char[]) original.clone();
    }

    /**
     * Make a copy of a String array. The elements in the array are not cloned
     * since String objects are immutable.
     *
     * @param original
     *            the original String array.
     *
     * @return a copy of the String array, null if original was null.
     */
    public static String[] cloneStrings(String[] original) {
        // The copy holds the same String instances as the original.
        return (original == null) ? null
            : (String[]) original.clone();
    }

}
