/*
 * Encrypts TLS records with a stream cipher and an HMAC. For each record it feeds the MAC a header
 * and the plaintext, encrypts the plaintext, then computes the MAC and encrypts that as well. The
 * result is the plaintext length plus the MAC length. The cipher is initialized once in the
 * constructor, so cipher state carries over from one record to the next, and records must be
 * encrypted in order.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * An encryptor class for cipherstream encodings.
 */
final class StreamRecordEncryptor extends AbstractRecordEncryptor
{

    private final Cipher cipher;
    private final SecretKey key;
    private final RecordMac mac;
    private final ByteBuffer macBuffer;

    StreamRecordEncryptor(ProtocolVersion tlsVersion, CipherSuite2 suite, Cipher cipher,
                                   SecretKey key, SecretKey mackey, boolean useV2Record, Provider provider)
            throws GeneralSecurityException
    {
        this.cipher = cipher;
        this.key = key;
        // There is one init for the lifetime of the object; encryptChunks never calls init again.
        this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
        this.mac = new HmacRecordMac(suite, mackey, provider, tlsVersion, useV2Record);
        this.macBuffer = ByteBuffer.allocate(this.mac.getMacLength());
    }

    @Override
    int encryptChunks(int contentType, ByteBuffer[] plaintext, int offset, int len,
                                  ByteBuffer ciphertext)
            throws ShortBufferException
    {
        final int ciphertextOffset = ciphertext.position();
        int ptLength = (int)BufferUtil.remaining(plaintext, offset, len);

        // The header and plaintext go into the MAC before the cipher reads the plaintext buffers.
        mac.updateHeader(contentType, ptLength);
        BufferUtil.updateMac(mac, plaintext, offset, len);

        BufferUtil.updateAll(cipher, plaintext, offset, len, ciphertext);

        // The rewinds let computeMac fill the buffer from the start, and then let the whole MAC be
        // read back for encryption.
        macBuffer.rewind();
        mac.computeMac(macBuffer);
        macBuffer.rewind();
        BufferUtil.update(cipher, macBuffer, ciphertext);

        // For example, 100 plaintext bytes with a 20-byte MAC produce 120 ciphertext bytes.
        assert ciphertext.position() - ciphertextOffset == ptLength + mac.getMacLength();
        return ciphertext.position() - ciphertextOffset;        
    }
}
