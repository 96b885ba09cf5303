/*
 * Fixed set of bulk cipher descriptions, each pairing a JCE transformation string with key size in
 * bytes, IV size in bytes and effective key strength in bits. Callers use the shared constants
 * because the constructor is private. Key size and key bits are not derived from each other:
 * DESEDE_CBC has a 24-byte key but 112 bits, and RC2_CBC_40 has a 16-byte key but 40 bits.
 * NULL_SUITE carries a null transformation and zero sizes.
 */
package com.rsa.sslj.handshake;

/**
 * Enumeration of supported ciphersuite, value pairings.
 */
public final class CipherSuite
{

    private int keySize;
    private int ivSize;
    private String transformation;
    private int keyBits;

    /**
     * The fields are set only here and no method changes them, so each constant keeps its values.
     */
    private CipherSuite(String transformation, int keySize, int ivSize, int keyBits)
    {
        this.transformation = transformation;
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.keyBits = keyBits;
    }

    public String getTransformation()
    {
        return this.transformation;
    }

    public int getKeySize()
    {
        return this.keySize;
    }

    public int getIvSize()
    {
        return this.ivSize;
    }

    public int getKeyBits()
    {
        return this.keyBits;
    }

    /**
     * Ciphersuite using Galois Counter Mode with 128-bit keying.
     */
    public static final CipherSuite AES_128_GCM = new CipherSuite("AES/GCM/NoPadding", 16, 4, 128);

    /**
     * Ciphersuite using Galois Counter Mode with 256-bit keying.
     */
    public static final CipherSuite AES_256_GCM = new CipherSuite("AES/GCM/NoPadding", 32, 4, 256);

    /**
     * RC4 stream cipher with 128-bit keying.
     */
    public static final CipherSuite RC4_128 = new CipherSuite("RC4", 16, 0, 128);

    /**
     * Ciphersuite that runs on plaintext
     */
    public static final CipherSuite NULL_SUITE = new CipherSuite(null, 0, 0, 0);

    /**
     * The CBC entries use NoPadding, and each IV size matches the cipher's block: 8 bytes for DES,
     * DESede and RC2, and 16 bytes for AES.
     */
    public static final CipherSuite DESEDE_CBC = new CipherSuite("DESede/CBC/NoPadding", 24, 8, 112);
    public static final CipherSuite AES_128_CBC = new CipherSuite("AES/CBC/NoPadding", 16, 16, 128);
    public static final CipherSuite AES_256_CBC = new CipherSuite("AES/CBC/NoPadding", 32, 16, 256);
    public static final CipherSuite DES_CBC = new CipherSuite("DES/CBC/NoPadding", 8, 8, 56);
    public static final CipherSuite RC2_CBC_40 = new CipherSuite("RC2/CBC/NoPadding", 16, 8, 40);
}
