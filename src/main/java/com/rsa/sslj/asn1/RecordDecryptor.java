/*
 * Decrypts and authenticates GCM-protected TLS records. Each record's nonce combines the fixed
 * 4-byte salt with explicit nonce bytes read from the front of the fragment. The additional data
 * is a record header built from a per-record sequence counter, the content type, the protocol
 * version and the plaintext length. The header and IV buffers are reused across records.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class RecordDecryptor extends AbstractRecordDecryptor {
    private final ProtocolVersion state;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] nonce;
    private final ByteBuffer header;
    private final ByteBuffer ivBuffer;
    private long sequence;

    RecordDecryptor(ProtocolVersion state, Cipher cipher, SecretKey key, byte[] salt) {
        this.nonce = new byte[4];
        this.header = ByteBuffer.allocate(13);
        this.ivBuffer = ByteBuffer.allocate(21);
        this.state = state;
        this.cipher = cipher;
        this.key = key;
        assert salt.length == 4;
        System.arraycopy(salt, 0, this.nonce, 0, 4);
        this.sequence = 0L;
    }

    @Override
    int decryptSingle(int contentType, ByteBuffer input, ByteBuffer output) throws GeneralSecurityException {
        int start = output.position();
        // 8 explicit nonce bytes plus a 16-byte tag is the smallest valid fragment; 20 is the TLS
        // bad_record_mac alert.
        if (input.remaining() < 8 + 16) {
            throw new AlertException("TLSCiphertext fragment smaller than explicit nonce and tag.", 20);
        }
        this.putNonce(this.ivBuffer);
        input.get(this.ivBuffer.array(), this.ivBuffer.position(), this.ivBuffer.remaining());
        // Mode 2 is Cipher.DECRYPT_MODE. The IV is the 12 bytes at offset 9 of the 21-byte buffer,
        // and the tag is 128 bits.
        this.cipher.init(2, this.key, new GCMParameterSpec(128, this.ivBuffer.array(), 9, 12));
        // The trailing 16 bytes are the authentication tag.
        int length = input.remaining() - 16;
        this.putAdditionalData(this.header, contentType, length);
        this.header.rewind();
        this.cipher.updateAAD(this.header);

        try {
            BufferUtils.cipherDoFinal(this.cipher, input, output);
        } catch (GeneralSecurityException e) {
            throw new AlertException("Could not decrypt the TLS record ciphertext", e, 20);
        }

        return output.position() - start;
    }

    private void putAdditionalData(ByteBuffer buffer, int contentType, int length) {
        // The counter advances as soon as the header is built, so it moves on even when the record
        // then fails to authenticate.
        RecordEncryptor3.writeRecordHeader(buffer, this.sequence++, contentType, this.state, length);
    }

    private void putNonce(ByteBuffer buffer) {
        RecordEncryptor3.writeHeaderWithSalt(buffer, this.nonce);
    }
}
