/*
 * Defines a fixed set of hash algorithms. Each one has a display name, a digest length in bytes
 * and a one-byte code. The constructor is private, so the seven constants are the only instances.
 */
package com.rsa.sslj.asn1;

/**
 * This class encapsulates one of the hash algorithm codes recognized by
 * TLS extended for TLS 1.2.
 */
public final class HashAlgorithm {
    /**
     * The NULL entry has a digest length of 0 and code 0, unlike every other constant.
     */
    public static final HashAlgorithm NULL_HASH = new HashAlgorithm("NULL", 0,
        (byte) 0); 
    public static final HashAlgorithm MD5_HASH = new HashAlgorithm("MD5", 16,
            (byte) 1);
    public static final HashAlgorithm SHA1_HASH = new HashAlgorithm("SHA1", 20, 
            (byte) 2);
    public static final HashAlgorithm SHA224_HASH = new HashAlgorithm("SHA224", 28, 
            (byte) 3);
    public static final HashAlgorithm SHA256_HASH = new HashAlgorithm("SHA256", 32, 
            (byte) 4);
    public static final HashAlgorithm SHA384_HASH = new HashAlgorithm("SHA384", 48, 
            (byte) 5);
    public static final HashAlgorithm SHA512_HASH = new HashAlgorithm("SHA512", 64, 
            (byte) 6);
    private String name;
    private int digestLength;
    private byte code;
    /**
     * Fields are assigned once here and never changed afterwards. No setters exist.
     */
    private HashAlgorithm(String name, int digestLength, byte code) {
        this.name = name;
        this.digestLength = digestLength;
        this.code = code;
    }
    
    public String getName() {
        return name;
    }
    
    public int getDigestLength() {
        return digestLength;
    }
    
    public byte getCode() {
        return code;
    }
}
