/*
 * Null-tolerant array copy helpers. Each method returns null for a null argument and otherwise
 * returns a clone, so the result never shares top-level storage with its input. cloneByteArrays
 * copies one level deeper by cloning every inner row through cloneBytes.
 */
package com.rsa.sslj.tls;

public final class ArrayCopies {
    private ArrayCopies() {
    }

    public static byte[] cloneBytes(byte[] bytes) {
        try {
            // Cloning an array never throws CloneNotSupportedException. The catch passes any
            // throwable through rethrow, so this method declares no checked exception.
            return bytes == null ? null : (byte[])bytes.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[][] cloneByteArrays(byte[][] array) {
        if (array == null) {
            return null;
        }

        // Rows are cloned one by one, so changing a row of the copy leaves the input unchanged. A
        // null row stays null.
        byte[][] newArray = new byte[array.length][];
        for (int i = 0; i < array.length; i++) {
            newArray[i] = cloneBytes(array[i]);
        }
        return newArray;
    }

    public static short[] cloneShorts(short[] a) throws CloneNotSupportedException {
        return a == null ? null : (short[])a.clone();
    }

    public static int[] cloneInts(int[] a) throws CloneNotSupportedException {
        return a == null ? null : (int[])a.clone();
    }

    public static long[] cloneLongs(long[] a) throws CloneNotSupportedException {
        return a == null ? null : (long[])a.clone();
    }

    public static char[] cloneChars(char[] a) throws CloneNotSupportedException {
        return a == null ? null : (char[])a.clone();
    }

    public static String[] cloneStrings(String[] a) throws CloneNotSupportedException {
        // String elements are shared, not copied.
        return a == null ? null : (String[])a.clone();
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T)t;
    }
}
