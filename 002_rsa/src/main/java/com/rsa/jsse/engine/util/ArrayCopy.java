package com.rsa.jsse.engine.util;

/**
 * Utility class to make copies of arrays.
 */
public final class ArrayCopy {

    private ArrayCopy() {
    }
    
    /**
     * A null array is returned as null rather than throwing.
     */
    public static byte[] copy(byte[] array) {
        return array==null ? null : (byte[])array.clone();
    }

    /**
     * Deep copy: each row is cloned as well, so writing into the copy's rows never alters the
     * source. Null rows stay null.
     */
    public static byte[][] copy(byte[][] array) {
        if (array==null) {
            return null;
        }
        byte[][] ret = new byte[array.length][];
        for (int i=0;i<array.length;i++) {
            ret[i] = copy(array[i]);
        }
        return ret;
    }
    
    /**
     * Makes a copy of the short array, which can be safely returned.
     */
    public static short[] copy(short[] array) {
        return array==null ? null : (short[])array.clone();
    }
    
    /**
     * Makes a copy of the int array, which can be safely returned.
     */
    public static int[] copy(int[] array) {
        return array==null ? null : (int[])array.clone();
    }
    
    /**
     * Makes a copy of the long array, which can be safely returned.
     */
    public static long[] copy(long[] array) {
        return array==null ? null : (long[])array.clone();
    }

    /**
     * Makes a copy of the char array, which can be safely returned.
     */
    public static char[] copy(char[] array) {
        return array==null ? null : (char[])array.clone();
    }

    /**
     * Makes a copy of the String array, which can be safely returned.
     */
    public static String[] copy(String[] array) {
        // A shallow clone is enough because String elements are immutable.
        return array==null ? null : (String[])array.clone();
    }

}
