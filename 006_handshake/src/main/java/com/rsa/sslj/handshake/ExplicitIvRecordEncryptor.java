/*
 * Encrypts explicit-IV records, and also supplies the static header and IV layout that
 * ExplicitIvRecordDecryptor reuses. For each record it builds a 21-byte IV from a fixed 13-byte
 * block (a size byte, a long and the salt) followed by an 8-byte nonce. It initializes the cipher
 * with that IV and writes the nonce's 8 bytes into the ciphertext. It then passes a 13-byte header
 * and the plaintext through the cipher. A per-instance sequence number supplies the header value
 * and the nonce. A static counter gives each instance an id that is mixed into its nonces.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * An encryptor class for ciphersuites that use an explicit-IV record
 * encoding.
 */
final class ExplicitIvRecordEncryptor extends AbstractRecordEncryptor
{
    static final int SALT_LENGTH = 4;
    static final int HEADER_LENGTH = 13;
    static final int BLOCK_SIZE = 16;
    private static final int EXPLICITIV_FLAG = 1;
    private static final int LONG_LENGTH = 8;
    private static final int SEQUENCE_LENGTH = 8;
    private static final int NONCE_LENGTH = SALT_LENGTH + LONG_LENGTH;
    private static final int HEADER_BUFFER_LENGTH = HEADER_LENGTH;
    /**
     * 13 bytes from writeIvBlock (1 + 8 + 4) plus the 8-byte nonce long give these 21 bytes.
     */
    static final int IV_BUFFER_LENGTH = 21;

    private final byte[] salt;
    private final Cipher cipher;
    private final SecretKey key;
    private final ByteBuffer header;
    private final ByteBuffer ivBuffer;
    private final ProtocolVersion version;
    private long sequenceNumber;

    private static int instanceCounter = 0;

    /**
     * Synchronized so that instances built on different threads still get distinct ids from the
     * shared counter.
     */
    private synchronized static int nextInstanceId()
    {
        return ++instanceCounter;
    }

    /**
     * Only the low 8 bits end up in the nonce, so ids 1 and 257 give the same byte.
     */
    private final int instanceId;

    ExplicitIvRecordEncryptor(ProtocolVersion version, Cipher cipher, SecretKey key, byte[] salt)
    {
        this.salt = new byte[SALT_LENGTH];
        this.header = ByteBuffer.allocate(HEADER_BUFFER_LENGTH);
        this.ivBuffer = ByteBuffer.allocate(IV_BUFFER_LENGTH);
        this.version = version;
        this.cipher = cipher;
        this.key = key;
        assert salt.length == SALT_LENGTH;
        System.arraycopy(salt, 0, this.salt, 0, SALT_LENGTH);
        this.instanceId = nextInstanceId();
        this.sequenceNumber = 0;
    }

    @Override
    int encryptChunks(int contentType, ByteBuffer[] plaintext, int plaintextOff,
                         int plaintextLen, ByteBuffer ciphertext)
            throws GeneralSecurityException
    {
        final int ciphertextOffset = ciphertext.position();
        // The record's header uses the current value and the counter moves on before any cipher
        // call, so a failed record still uses up a number.
        final long sequenceNumber = this.sequenceNumber++;
        writeNonce(ivBuffer, sequenceNumber);
        cipher.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(ivBuffer.array()));
        // Skips the 13 fixed bytes, so only the 8 nonce bytes are written at the front of the
        // record.
        ivBuffer.position(HEADER_LENGTH);
        ciphertext.put(ivBuffer);

        // The plaintext length goes into the header, truncated to 16 bits by writeRecordHeader.
        int ptLength = (int)BufferUtil.remaining(plaintext, plaintextOff, plaintextLen);
        writeHeader(header, sequenceNumber, contentType, ptLength);
        header.rewind();
        BufferUtil.update(cipher, header, ciphertext);
        BufferUtil.updateAll(cipher, plaintext, plaintextOff, plaintextLen, ciphertext);
        BufferUtil.finish(cipher, ciphertext);
        // The returned count includes the 8 nonce bytes as well as everything the cipher wrote.
        return ciphertext.position() - ciphertextOffset;
    }

    private void writeHeader(ByteBuffer buffer, long sequenceNumber, int contentType, int dataLength)
    {
        ExplicitIvRecordEncryptor.writeRecordHeader(buffer, sequenceNumber, contentType, version, dataLength);
    }

    private void writeNonce(ByteBuffer buffer, long sequenceNumber)
    {
        ExplicitIvRecordEncryptor.writeIvBlock(buffer, salt);
        int instanceIdPosition = buffer.position();
        // The long written is one above the header's sequence number. For example, sequence 0 with
        // instance id 3 gives the nonce bytes 03 00 00 00 00 00 00 01.
        buffer.putLong(sequenceNumber+1);
        // overwrite the first byte of the sequence value with this instance's
        // id, so separate encryptor instances produce different nonces.
        buffer.put(instanceIdPosition, (byte)instanceId);
    }

    /**
     * Rewinds and writes 8 bytes of sequence number, 1 of content type, 2 of version and 2 of
     * length, filling the 13-byte header.
     */
    static void writeRecordHeader(ByteBuffer buffer, long sequenceNumber, int contentType, ProtocolVersion version, int dataLength)
    {
        buffer.rewind();
        buffer.putLong(sequenceNumber);
        buffer.put((byte)contentType);
        buffer.putShort((short)version.getValue());
        buffer.putShort((short)dataLength);
    }

    /**
     * Rewinds and writes the first 13 IV bytes: BLOCK_SIZE as one byte, HEADER_LENGTH as a long,
     * then the 4-byte salt.
     */
    static void writeIvBlock(ByteBuffer buffer, byte[] salt)
    {
        buffer.rewind();
        buffer.put((byte)BLOCK_SIZE);
        buffer.putLong(HEADER_LENGTH);
        buffer.put(salt);
    }

}
