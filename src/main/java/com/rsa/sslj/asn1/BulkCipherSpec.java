package com.rsa.sslj.asn1;

/**
 * This class represents the Bulk Cipher specifications based
 * on the TLS specification
 */
public final class BulkCipherSpec {

    /**
     * The cipher transformation
     */
    private String transformation;

    /**
    * The size of the key
    */
    private int keySize;

    /**
     * The size of the IV
     */
    private int ivSize;
    
    /** The key bits */
    private int keyBits;

   
    /** AES_128_GCM bulk mode details */
    public static final BulkCipherSpec AES_128_GCM = new BulkCipherSpec("AES/GCM/NoPadding", 16, 4, 128);
    
    /** AES_256_GCM bulk mode details */
    public static final BulkCipherSpec AES_256_GCM = new BulkCipherSpec("AES/GCM/NoPadding", 32, 4, 256);

    /** RC4_128 bulk mode details */
    public static final BulkCipherSpec RC4_128 = new BulkCipherSpec("RC4", 16, 0, 128);

    /** NULL bulk mode details */
    public static final BulkCipherSpec NULL_CIPHER = new BulkCipherSpec(null, 0, 0, 0);

    /** DESEDE_CBC bulk mode details */
    public static final BulkCipherSpec DESEDE_CBC = new BulkCipherSpec("DESede/CBC/NoPadding", 24, 8, 112);

    /** AES_128_CBC bulk mode details */
    public static final BulkCipherSpec AES_128_CBC = new BulkCipherSpec("AES/CBC/NoPadding", 16, 16, 128);

    /** AES_256_CBC bulk mode details */
    public static final BulkCipherSpec AES_256_CBC = new BulkCipherSpec("AES/CBC/NoPadding", 32, 16, 256);

    /** DES_CBC bulk mode details */
    public static final BulkCipherSpec DES_CBC = new BulkCipherSpec("DES/CBC/NoPadding", 8, 8, 56);

    /** RC2_CBC bulk mode details */
    public static final BulkCipherSpec RC2_CBC = new BulkCipherSpec("RC2/CBC/NoPadding", 16, 8, 40);


    /**
     * Constructor initialises Bulk cipher specification
     * details
     * @param transformation transformation of the cipher
     * @param keySize key size
     * @param ivSize IV size
     * @param keyBits key bits
     */
    private BulkCipherSpec(String transformation, int keySize, int ivSize, int keyBits) {
        // Private, so the constants above are the only instances.
        this.transformation = transformation;
        this.keySize = keySize;
        // For the GCM specs this is 4 bytes, the fixed IV part taken from TLS key material rather
        // than the full 12-byte nonce; RC4 and NULL have none.
        this.ivSize  = ivSize;
        // keyBits is effective strength, not keySize times 8: DESede uses 24 key bytes for 112
        // bits, DES 8 bytes for 56, RC2 16 bytes for 40.
        this.keyBits = keyBits;
    }

    /**
    * Returns the transformation of the cipher
    * @return transformation of the cipher
    */
    public String getTransformation() {
        // Null for NULL_CIPHER. The CBC transformations use NoPadding, so their input must already
        // be a whole number of blocks.
        return transformation;
    }

    /**
     * Returns the key size
     * @return the key size
     */
    public int getKeySize() {
        return keySize;
    }

    /**
     * Returns the IV size
     * @return the IV size
     */
    public int getIvSize() {
        return ivSize;
    }

    /**
     * Returns the key bits
     * @return the key bits
     */
	public int getKeyBits() {
		return keyBits;
	}

	
}
