package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A record encryptor which encrypts each record with an IV built from a salt, the instance id and
 * a sequence number. The explicit part of the IV is written ahead of the encrypted content.
 */
final class RecordEncryptor3 extends RecordEncryptor2 {


    static final int SALT_LENGTH = 4;
    static final int RECORD_HEADER_LENGTH = 1 + 8 + 2 + 2;

    /* package */static final int RECORD_TYPE = 16;
    private static final int VERSION_MAJOR = 0x01;
    private static final int LONG_LENGTH = 8;
    private static final int SEQUENCE_LENGTH = 8;
    private static final int NONCE_LENGTH = SALT_LENGTH + SEQUENCE_LENGTH;
    private static final int HEADER_SIZE = 1 + SEQUENCE_LENGTH + SALT_LENGTH;
    static final int MAX_PREFIX_LENGTH = HEADER_SIZE + SEQUENCE_LENGTH;

    private final ProtocolVersion version;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] salt;

    /* common header. Reset position and limit as needed. */
    private final ByteBuffer headerBuffer;
    private final ByteBuffer nonceBuffer;

    private long sequence;

    /** Counter used to assign a unique id to each instance. */
    private static int instanceCounter = 0;

    private static synchronized int nextInstanceId() {
        return ++instanceCounter;
    }

    private final int instanceId;

    /**
     * @param version
     *            the cipher params
     * @param cipher
     *            a cipher for encryption
     * @param key
     *            the key for encryption
     * @param salt
     *            salt to be used in building the nonce
     * 
     */
    RecordEncryptor3(ProtocolVersion version, Cipher cipher, SecretKey key, byte[] salt) {
        this.salt = new byte[SALT_LENGTH];
        this.headerBuffer = ByteBuffer.allocate(RECORD_HEADER_LENGTH);
        this.nonceBuffer = ByteBuffer.allocate(MAX_PREFIX_LENGTH);
        this.version = version;
        this.cipher = cipher;
        // note: this is the writing key
        this.key = key;

        assert (salt.length == SALT_LENGTH);
        System.arraycopy(salt, 0, this.salt, 0, SALT_LENGTH);

        this.instanceId = nextInstanceId();
        this.sequence = 0;
    }

    /**
     * Encrypt a message in the form specified by {@link RecordEncryptor3}.
     */
    @Override
    int encryptDirect(int messageType, ByteBuffer[] source, int offset, int len, ByteBuffer dest) throws GeneralSecurityException {
        // Store the dest position.
        int dpos = dest.position();

        long sequence = this.sequence++;
        writeNonce(nonceBuffer, sequence);

        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonceBuffer.array(), HEADER_SIZE - SALT_LENGTH, NONCE_LENGTH));

        // Write the explicit part of the nonce, which follows the 13-byte prefix,
        // ahead of the encrypted content.
        nonceBuffer.position(HEADER_SIZE);
        dest.put(nonceBuffer);

        int length = (int)BufferUtils.remainingCount(source, offset, len);
        writeHeader(headerBuffer, sequence, messageType, length);
        // Update cipher state with the 13-byte header
        headerBuffer.rewind();
        cipher.updateAAD(headerBuffer);

        // Update cipher state with one buffer at a time
        BufferUtils.cipherUpdateAll(cipher, source, offset, len, dest);

        // Finish the cipher operation.
        BufferUtils.cipherDoFinalInPlace(cipher, dest);

        return dest.position() - dpos;
    }

    private void writeHeader(ByteBuffer b, long sequence, int type, int length) {
        writeRecordHeader(b, sequence, type, version, length);
    }

    /**
     * Write the IV to b: a fixed prefix holding the salt, followed by the sequence number plus one,
     * whose first byte is replaced by the instance id.
     */
    private void writeNonce(ByteBuffer b, long sequence) {
        writeHeaderWithSalt(b, this.salt);

        // Now encode the encryption index, just after the prefix.
        int pos = b.position();
        b.putLong(sequence + 1);

        // To keep the indexes of different instances apart, the instance id
        // overwrites the first byte of the encryption index field.
        b.put(pos, (byte)this.instanceId);
    }

    /** Write the record fixed-length record header to b. */
    /* package */
    static void writeRecordHeader(ByteBuffer b, long sequence, int type, ProtocolVersion version,
            int length) {
        // length counts only the data in the record
        b.rewind();
        b.putLong(sequence); // 8 bytes
        b.put((byte)type); // 1 byte
        b.putShort((short)version.getCode()); // 2 bytes
        b.putShort((short)length); // 2 bytes
    }

    /** Write the start of the IV to b. */
    /* package */
    static void writeHeaderWithSalt(ByteBuffer b, byte[] salt) {
        b.rewind();
        b.put((byte)RECORD_TYPE);
        b.putLong(RECORD_HEADER_LENGTH);
        b.put(salt);
    }
}
