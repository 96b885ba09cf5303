/*
 * Overwrites arrays with zeros in place by copying from fixed all-zero buffers with
 * System.arraycopy, in chunks no longer than the buffer. Every overload returns without effect on
 * a null array. The byte[] overload delegates to clearRange, and the byte[][] overload calls
 * clear(byte[]) on each inner array. The zero buffers are private static fields that the shown
 * code only reads, so each copy writes zeros.
 */
package com.rsa.sslj.handshake;

/** A set of methods dedicated to secure memory destruction.
 */
public final class ArrayWiper
{
    /**
     * The length of each buffer caps one arraycopy chunk; for example, clearing 2500 bytes takes
     * chunks of 1024, 1024 and 452.
     */
    private static final byte[] ZEROES_BYTES = new byte[1024];
    /**
     * The short, int and long buffers each span 1024 bytes (512*2, 256*4, 128*8); the char buffer
     * spans 2048.
     */
    private static final short[] ZEROES_SHORTS = new short[512];
    private static final int[] ZEROES_INTS = new int[256];
    private static final long[] ZEROES_LONGS = new long[128];
    private static final char[] ZEROES_CHARS = new char[1024];


    private ArrayWiper()
    {
        // Empty
    }

    /**
     * Clear a byte[].
     * @param arr
     */
    public static void clear(byte[] arr)
    {

        if (arr == null)
        {
            // NOOP
            return;
        }
        clearRange(arr, 0, arr.length);
    }

    /**
     * Clear a byte[] range.
     * Stops if offset is greater or equal than endExclusive.
     * @param arr
     * @param offset
     * @param endExclusive
     */
    public static void clearRange( byte[] arr, int offset, int endExclusive)
    {
        if (arr == null)
        {
            // NOOP
            return;
        }
        int remaining;
        // remaining is recomputed on each pass as the distance to endExclusive, so the loop writes
        // nothing when offset is greater than or equal to endExclusive; i then advances by the
        // chunk actually copied.
        for (int i = offset; (remaining = (endExclusive - i)) > 0; i += remaining)
        {
            if (remaining > ZEROES_BYTES.length)
            {
                remaining = ZEROES_BYTES.length;
            }
            // System.arraycopy throws IndexOutOfBoundsException when offset is negative or
            // endExclusive exceeds arr.length; chunks copied before the bad one stay zeroed.
            System.arraycopy(ZEROES_BYTES, 0, arr, i, remaining);
        }
    }

    /**
     * Clear a byte[][].
     * @param arr
     */
    public static void clear(byte[][] arr)
    {
        if (arr == null)
        {
            // NOOP
            return;
        }
        for (int i = 0; i < arr.length; i++)
        {
            // Null inner arrays are skipped by clear(byte[]); the outer array keeps its
            // references, only their contents are zeroed.
            clear(arr[i]);
        }
    }

    /**
     * Clear a short[].
     * @param arr
     */
    public static void clear(short[] arr)
    {
        if (arr == null)
        {
            // NOOP
            return;
        }
        int remaining;
        // Same chunking as clearRange, over the whole array from index 0.
        for (int i = 0; (remaining = (arr.length - i)) > 0; i += remaining)
        {
            if (remaining > ZEROES_SHORTS.length)
            {
                remaining = ZEROES_SHORTS.length;
            }
            System.arraycopy(ZEROES_SHORTS, 0, arr, i, remaining);
        }
    }

    /**
     * Clear a int[].
     * @param arr
     */
    public static void clear(int[] arr)
    {

        if (arr == null)
        {
            // NOOP
            return;
        }
        int remaining;
        for (int i = 0; (remaining = (arr.length - i)) > 0; i += remaining)
        {
            if (remaining > ZEROES_INTS.length)
            {
                remaining = ZEROES_INTS.length;
            }
            System.arraycopy(ZEROES_INTS, 0, arr, i, remaining);
        }
    }

    /**
     * Clear a long[].
     * @param arr
     */
    public static void clear(long[] arr)
    {

        if (arr == null)
        {
            // NOOP
            return;
        }
        int remaining;
        for (int i = 0; (remaining = (arr.length - i)) > 0; i += remaining)
        {
            if (remaining > ZEROES_LONGS.length)
            {
                remaining = ZEROES_LONGS.length;
            }
            System.arraycopy(ZEROES_LONGS, 0, arr, i, remaining);
        }
    }

    /**
     * Clear a char[].
     * @param arr
     */
    public static void clear(char[] arr)
    {
        if (arr == null)
        {
            // NOOP
            return;
        }
        int remaining;
        for (int i = 0; (remaining = (arr.length - i)) > 0; i += remaining)
        {
            if (remaining > ZEROES_CHARS.length)
            {
                remaining = ZEROES_CHARS.length;
            }
            System.arraycopy(ZEROES_CHARS, 0, arr, i, remaining);
        }
    }

}
