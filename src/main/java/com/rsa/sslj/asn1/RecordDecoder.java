package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * A decryptor class corresponding to TLS record encodings.
 */
interface RecordDecoder
{

    /**
     * Set an upper bound on the plaintext size of any single (not
     * necessarily unfragmented) records that will be decrypted by this
     * bulk cipher implementation.
     *
     * @param maxRecordSize max size of record plaintext.
     */
    void ensureCapacity(int maxRecordSize);

    /**
     * Decrypts the supplied ciphertext into a single plaintext record.
     *
     * @param contentType The TLS record content type.
     *
     * @param ciphertext A buffer containing the ciphertext to be decrypted.
     *
     * @param plaintext A buffer into which the plaintext will be written.
     *
     * @return the number of decrypted bytes written to
     *         <code>plaintext</code> (always >= 0).
     */
    int decrypt(int contentType, ByteBuffer ciphertext, ByteBuffer plaintext);

    /**
     * Decrypts the supplied ciphertext into a list of plaintext buffers.
     *
     * @param contentType The TLS record content type.
     *
     * @param ciphertext A buffer containing the ciphertext to be decrypted.
     *
     * @param plaintext A list of plaintext buffers into which the decrypted
     * ciphertext will be stored.
     *
     * @param off the offset of the first plaintext buffer in the array.
     *
     * @param len the number of buffers in the plaintext array.
     *
     * @return the number of decrypted bytes written to
     *         <code>plaintext</code> (always >= 0).
     */
    int decryptBuffers(int contentType, ByteBuffer ciphertext, ByteBuffer[] plaintext,
                int off, int len);

}
