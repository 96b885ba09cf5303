package com.rsa.sslj.asn1;

/**
 * Useful methods for zeroizing arrays, used to zeroize in-memory critical security parameters. The
 * methods in this class can NOT guarantee that critical security parameters (CSPs) have been
 * zeroized. They are presented as suggested mechanisms to ease the burden of developers who wish to
 * participate in making sure that all CSPs have been zeroized. They can not guarantee that another
 * process does not have a reference to zeroized key material. They need to be called judicously
 * throughout the lifetime of the program. Call them too much, and program performance will suffer.
 * Don't call them at all, and the preceding statement is true.
 */
public final class Zeroizer {

    private Zeroizer() {
    }

    /**
     * Fixed all-zero sources copied from in chunks; nothing here writes to them, so they stay
     * zero. Each holds 1024 bytes of data except the char array, which holds 2048.
     */
    private static final byte ZERO_BYTES[] = new byte[1024];

    private static final short ZERO_SHORTS[] = new short[512];

    private static final int ZERO_INTS[] = new int[256];

    private static final long ZERO_LONGS[] = new long[128];

    private static final char ZERO_CHARS[] = new char[1024];

    /**
     * This clears the entire array.
     */
    public static void clear(byte a[]) {
        // A null array is silently ignored rather than throwing.
        if (a == null) { return; }
        clear(a, 0, a.length);
    }

    /**
     * Clear elements of an array from frompos (inclusive) to topos (exclusive).
     */
    public static void clear(byte a[], int frompos, int topos) {
        if (a == null) { return; }
        int i = frompos;
        int j;
        // Copies at most ZERO_BYTES.length per pass, e.g. 2500 bytes clear as 1024 + 1024 + 452.
        // When topos <= frompos nothing is touched. Out-of-range bounds make arraycopy throw,
        // possibly after earlier chunks were already zeroed.
        while ((j = topos - i) > 0) {
            if (j > ZERO_BYTES.length) j = ZERO_BYTES.length;
            System.arraycopy(ZERO_BYTES, 0, a, i, j);
            i += j;
        }
    }

    /**
     * Clear elements of an array.
     */
    public static void clear(byte a[][]) {
        if (a == null) { return; }
        for (int i = 0; i < a.length; i++) {
            // Null rows are skipped; the outer array keeps its row references.
            clear(a[i]);
        }
    }

    /**
     * Clear elements of an array.
     */
    public static void clear(short a[]) {
        if (a == null) { return; }
        int i = 0;
        int j;
        // Same chunked copy as for bytes, from index 0 to the end.
        while ((j = a.length - i) > 0) {
            if (j > ZERO_SHORTS.length) j = ZERO_SHORTS.length;
            System.arraycopy(ZERO_SHORTS, 0, a, i, j);
            i += j;
        }
    }

    /**
     * Clear elements of an array.
     */
    public static void clear(int a[]) {
        if (a == null) { return; }
        int i = 0;
        int j;
        while ((j = a.length - i) > 0) {
            if (j > ZERO_INTS.length) j = ZERO_INTS.length;
            System.arraycopy(ZERO_INTS, 0, a, i, j);
            i += j;
        }
    }

    /**
     * Clear elements of an array.
     */
    public static void clear(long a[]) {
        if (a == null) { return; }
        int i = 0;
        int j;
        while ((j = a.length - i) > 0) {
            if (j > ZERO_LONGS.length) j = ZERO_LONGS.length;
            System.arraycopy(ZERO_LONGS, 0, a, i, j);
            i += j;
        }
    }

    /**
     * Clear elements of an array.
     */
    public static void clear(char a[]) {
        if (a == null) { return; }
        int i = 0;
        int j;
        while ((j = a.length - i) > 0) {
            if (j > ZERO_CHARS.length) j = ZERO_CHARS.length;
            System.arraycopy(ZERO_CHARS, 0, a, i, j);
            i += j;
        }
    }
}
