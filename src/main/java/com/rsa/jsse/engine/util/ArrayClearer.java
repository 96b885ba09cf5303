/*
 * Zeroes primitive arrays in place by copying from fixed all-zero lookup arrays, in chunks no
 * larger than each lookup array, so an array of any length is cleared by repeated System.arraycopy
 * calls. Every method returns quietly on a null array.
 */
package com.rsa.jsse.engine.util;

/**
 * Utility class to clear arrays by copying from zero-filled lookup arrays.
 */
public final class ArrayClearer {

    // since the class is static, we don't create an instance, so hide the constructor.
    private ArrayClearer() {
        // no instances
    }
    
    /**
     * Shared zero source for byte clears. It is never written, so it stays all zero and one copy
     * serves every call.
     */
    private static final byte[] zeroBytes = new byte[1024];

    public static void clear(byte[] b) {
        if(b==null) {
            return;
        }
        clear(b, 0, b.length);
    }

    /**
     * Clears len bytes starting at off, and the range must lie inside b or arraycopy throws. For
     * len 2500 it copies 1024, 1024, then 452 bytes; a len of zero or less copies nothing.
     */
    public static void clear(byte[] b, int off, int len) {
        if(b==null) {
            return;
        }
        int l;
        int end = off + len;
        while ((end-off)>0) {
            l = end-off;
            if (l>zeroBytes.length) {
                l=zeroBytes.length;
            }
            System.arraycopy(zeroBytes, 0, b, off, l);
            off+=l;
        }
    }
    
    /**
     * Clears each inner array in turn; null inner arrays are skipped by clear(byte[]).
     */
    public static void clear(byte[][] a) {
        if (a==null) {
            return;
        }
        for(int i=0; i<a.length; i++){
            clear(a[i]);
        }
    }
    
    private static final short[] zeroShorts = new short[512];
    
    public static void clear(short[] s) {
        if(s==null) {
            return;
        }
        int l;
        int off=0;
        // Same chunked loop as the byte range version, run over the whole array with 512-element
        // chunks.
        while ((s.length-off)>0) {
            l = s.length-off;
            if (l>zeroShorts.length) {
                l=zeroShorts.length;
            }
            System.arraycopy(zeroShorts, 0, s, off, l);
            off+=l;
        }
    }

    private static final int[] zeroInts = new int[256];

    public static void clear(int[] i) {
        if(i==null) {
            return;
        }
        
        int off=0;
        int l;
        while ((i.length-off)>0) {
            l = i.length-off;
            if (l>zeroInts.length) {
                l=zeroInts.length;
            }
            System.arraycopy(zeroInts, 0, i, off, l);
            off+=l;
        }
    }

    /**
     * Each zero source spans 1024 bytes: 128 longs here, 256 ints, and 512 shorts or chars.
     */
    private static final long[] zeroLongs = new long[128];

    public static void clear(long[] l) {
        if(l==null) {
            return;
        }
        
        int off=0;
        int lng;
        while ((l.length-off)>0) {
            lng = l.length-off;
            if (lng>zeroLongs.length) {
                lng=zeroLongs.length;
            }
            System.arraycopy(zeroLongs, 0, l, off, lng);
            off+=lng;
        }
    }

    private static final char[] zeroChars = new char[512];

    public static void clear(char[] c) {
        if(c==null) {
            return;
        }
        int l;
        int off=0;
        while ((c.length-off)>0) {
            l = c.length-off;
            if (l>zeroChars.length) {
                l=zeroChars.length;
            }
            System.arraycopy(zeroChars, 0, c, off, l);
            off+=l;
        }
    }

}
