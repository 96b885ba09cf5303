package com.rsa.sslj.asn1;

/**
 * SSL hash algorithm type.
 */
public final class HashAlgorithm {

    /** NULL hash algorithm. */
    public static final HashAlgorithm NONE = new HashAlgorithm("NULL", 0, (byte) 0);

    /** MD5 */
    public static final HashAlgorithm MD5 = new HashAlgorithm("MD5", 16, (byte) 1);

    /** SHA1. */
    public static final HashAlgorithm SHA1 = new HashAlgorithm("SHA1", 20, (byte) 2);

    /**
     * Codes 0 to 6 follow the TLS 1.2 hash algorithm numbering. Digest lengths are output sizes in
     * bytes, and NONE has length 0.
     */
    public static final HashAlgorithm SHA224 = new HashAlgorithm("SHA224", 28, (byte) 3);

    public static final HashAlgorithm SHA256 = new HashAlgorithm("SHA256", 32, (byte) 4);

    public static final HashAlgorithm SHA384 = new HashAlgorithm("SHA384", 48, (byte) 5);

    public static final HashAlgorithm SHA512 = new HashAlgorithm("SHA512", 64, (byte) 6);

    private String name;
    private int digestLength;

    private byte code;

    /**
     * The constructor is private, so only the seven constants exist and they can be compared by
     * identity.
     */
    private HashAlgorithm(String name, int digestLength, byte code) {
        this.name = name;
        this.digestLength = digestLength;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the byte length of the digest produced by this hash algorithm.
     *
     * @return Digest length in bytes.
     */
    public int getDigestLength() {
        return digestLength;
    }

    /**
     * Returns the code of this hash algorithm.
     *
     * @return Algorithm code.
     */
    public byte getCode() {
        return code;
    }

}
