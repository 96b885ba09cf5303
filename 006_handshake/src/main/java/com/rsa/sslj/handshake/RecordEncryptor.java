package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * An encryptor interface corresponding to TLS record encodings.
 */
interface RecordEncryptor
{

    /**
     * Set an upper bound on the plaintext size of any single (not
     * necessarily unfragmented) records that will be processed by this
     * bulk cipher implementation.  Record plaintexts larger than this
     * length may be truncated or rejected.
     *
     * @param maxRecordSize max size of record plaintext.
     */
    void setPlaintextSize(int maxRecordSize);

    /**
     * Encrypts the supplied plaintext into a single ciphertext record.
     *
     * @param contentType The TLS record content type.
     *
     * @param plaintext A buffer containing the plaintext to be encrypted.
     *
     * @param ciphertext A buffer into which the record ciphertext will be
     * written.
     *
     * @return the number of ciphertext bytes written to the
     *         <code>ciphertext</code> buffer (always >= 0).
     */
    int encrypt(int contentType, ByteBuffer plaintext, ByteBuffer ciphertext);

    /**
     * Encrypts the supplied list of plaintext buffers into a single
     * ciphertext record.
     *
     * @param contentType The TLS record content type.
     *
     * @param plaintext A list of buffers containing the plaintext to be
     * encrypted.
     *
     * @param plaintextOff the offset of the first buffer in the
     * <code>plaintext</code> array.
     *
     * @param plaintextLen the number of buffers in the <code>plaintext</code>
     * array.
     *
     * @param ciphertext A buffer into which the record ciphertext will be
     * written.
     *
     * @return the number of ciphertext bytes written to the
     *         <code>ciphertext</code> buffer (always >= 0).
     */
    int encrypt(int contentType, ByteBuffer[] plaintext, int plaintextOff,
                int plaintextLen, ByteBuffer ciphertext);

}
