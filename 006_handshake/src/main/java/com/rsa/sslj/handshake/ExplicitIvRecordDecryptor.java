/*
 * Decrypts explicit-IV records by rebuilding the same 21-byte IV layout that
 * ExplicitIvRecordEncryptor produces. The first 13 bytes come from the stored fixed prefix, and
 * the next 8 are read from the front of the ciphertext. It then feeds a 13-byte record header
 * through the cipher before the remaining ciphertext. Each record uses the next value of a
 * per-instance sequence number, so records must be decrypted in the order they were encrypted.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A decryptor class for ciphersuites that use an explicit-IV record
 * encoding.
 */
final class ExplicitIvRecordDecryptor extends AbstractRecordDecryptor
{

    private final byte[] fixedIv;
    private final Cipher cipher;
    private final SecretKey key;
    private final ByteBuffer header;

    private final ByteBuffer ivBuffer;
    private final ProtocolVersion version;
    /**
     * Record counter placed in the header. It starts at 0 and moves up by one for each record
     * decrypted.
     */
    private long sequenceNumber;

    ExplicitIvRecordDecryptor(ProtocolVersion version, Cipher cipher, SecretKey key, byte[] fixedIv)
    {
        this.fixedIv = new byte[ExplicitIvRecordEncryptor.SALT_LENGTH];
        this.header = ByteBuffer.allocate(ExplicitIvRecordEncryptor.HEADER_LENGTH);
        this.ivBuffer = ByteBuffer.allocate(ExplicitIvRecordEncryptor.IV_BUFFER_LENGTH);
        this.version = version;
        this.cipher = cipher;
        this.key = key;
        assert fixedIv.length == ExplicitIvRecordEncryptor.SALT_LENGTH;
        // The prefix is copied, so later changes to the caller's array have no effect. Its length
        // is checked only by the assert.
        System.arraycopy(fixedIv, 0, this.fixedIv, 0, ExplicitIvRecordEncryptor.SALT_LENGTH);
        this.sequenceNumber = 0;
    }

    @Override
    int decryptSingle(int contentType, ByteBuffer ciphertext, ByteBuffer plaintext)
            throws GeneralSecurityException
    {
        final int ptPos = plaintext.position();

        // writeIv fills the first 13 IV bytes. The get then copies the 8 explicit bytes from the
        // ciphertext into the rest of the same array, and leaves the ciphertext positioned at the
        // encrypted body.
        writeIv(ivBuffer);
        ciphertext.get(ivBuffer.array(), ivBuffer.position(), ivBuffer.remaining());
        cipher.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(ivBuffer.array()));

        // The length in the header is what follows the explicit bytes minus BLOCK_SIZE (16). For
        // example, 116 remaining bytes give 100.
        int ciphertextLength = ciphertext.remaining() - ExplicitIvRecordEncryptor.BLOCK_SIZE;
        // writeHeader takes the sequence number and then increments it, before doFinal. A record
        // that fails to decrypt still uses up a number.
        writeHeader(header, contentType, ciphertextLength);
        header.rewind();
        BufferUtil.update(cipher, header, plaintext);

        try {
            BufferUtil.doFinal(cipher, ciphertext, plaintext);
        } catch (GeneralSecurityException e) {
            throw new CodedException(DECRYPT_ERROR_MESSAGE, e, 20);
        }

        // Returns how many plaintext bytes the update and doFinal calls wrote.
        return plaintext.position() - ptPos;
    }

    private void writeHeader(ByteBuffer buffer, int contentType, int ciphertextLength)
    {
        ExplicitIvRecordEncryptor.writeRecordHeader(buffer, sequenceNumber++, contentType, version, ciphertextLength);
    }

    private void writeIv(ByteBuffer buffer)
    {
        ExplicitIvRecordEncryptor.writeIvBlock(buffer, fixedIv);
    }
}
