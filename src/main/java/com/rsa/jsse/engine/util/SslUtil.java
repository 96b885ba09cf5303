package com.rsa.jsse.engine.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SslUtil {

    /**
     * This constant is always false, so every log and logBytes method returns at once.
     */
    private static final boolean ENABLED=false;
    
    private static final int VENDOR_UNKNOWN=-1;
    private static final int VENDOR_SUN=0;
    private static final int VENDOR_IBM=1;
    private static int vendor;
    
    /**
     * The date format used for timestamps.
     */
    public static final String DATE_FORMAT="yyyy-MM-dd HH:mm:ss";
    static{
        // Decided once when the class loads. A "sun" prefix is checked before any "ibm" substring,
        // and case is ignored.
        String vend = System.getProperty("java.vendor").toLowerCase();
        if (vend.startsWith("sun")) {
            vendor=VENDOR_SUN;
        } else if (vend.indexOf("ibm")!=-1) {
            vendor=VENDOR_IBM;
        } else {
            vendor=VENDOR_UNKNOWN;
        }
    }
    public static boolean isSunVendor(){
        return vendor==VENDOR_SUN;
    }
    
    /**
     * Equality method between two arrays.  This accepts that both arrays be null.
     * If one and only one is null, the result is false.
     * If the arrays are of the same length, and each byte in that length is identical,
     * then the result is true.
     * If the arrays are of different length, then the result is false.
     */
    public static boolean arrayEquals(byte[] a, byte[] b){
        return rangeEquals(a, 0, a == null ? 0 : a.length, b, 0, b == null ? 0 : b.length);
    }
    
    /**
     * Equality method between a segment of two arrays.  This accepts that both arrays be null.
     * If one and only one is null, the result is false.
     * If the ranges are of the same length, and each byte in that length is identical,
     * then the result is true.
     * If the arrays are of different length, then the result is false.
     */
    public static boolean rangeEquals(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen){
        // Two null arrays count as equal, whatever the offsets and lengths. Offsets and lengths
        // are not checked against the arrays, so a range past the end throws
        // ArrayIndexOutOfBoundsException.
        if (a==null || b==null) { return a==null && b==null; }
        if (aLen!=bLen) { return false; }
        // Scans from the end of the range and returns at the first mismatch.
        for (int i=aLen-1; i>=0; i--) {
            if (a[i+aOff] != b[i+bOff]) {
                return false;
            }   
        }
        return true;
    }
    
    /**
     * Returns the current local time formatted with DATE_FORMAT.
     */
    public static String timestamp() {
        Calendar cal = Calendar.getInstance();
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        final SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT);
        return dateformat.format(cal.getTime());
    }

    public static void log(String s){
        if (!ENABLED){return;}
        System.out.println(s);
    }
    public static void logBytes(byte[] buf){
        if (!ENABLED) { return; }
        logBytes(buf, 0, buf.length);
    }
    public static void logBytes(byte[] buf, int off, int len){
        if (!ENABLED) { return; }
        HexDump.dump(buf, off, len);
    }
    public static void logBytes(String msg, byte[] buf){
        if (!ENABLED) { return; }
        logBytes(msg, buf, 0, buf.length);
    }
    public static void logBytes(String msg, byte[] buf, int off, int len){
        if (!ENABLED) { return; }
        System.out.print(msg);
        HexDump.dump(buf, off, len);
    }
    /**
     * Removes any leading zeros from the array, which can happen with unsigned BigIntegers when running them as signed.
     * If the array does not have any (ie, leading byte isn't zero) then the returned value
     * is the array as is. At least one byte is always kept.
     */
    public static byte[] stripLeadingZeros(byte[] b) {
        int start;
        // need to ensure length is at least one, even if it contains only zero.
        for (start=0; (start<b.length-1) && (b[start]==0); start++) {
        }
        if (start==0) {
            // The same array is returned, not a copy, so callers must not assume a fresh array.
            return b;
        } else {
            byte[] stripped = new byte[b.length - start];
            System.arraycopy(b,start,stripped,0,stripped.length);
            return stripped;
        }
    }
}
