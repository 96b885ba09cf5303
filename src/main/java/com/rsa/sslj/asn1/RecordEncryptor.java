/*
 * Encrypts TLS records with a block cipher in MAC-then-encrypt order: the MAC covers the header
 * and plaintext, then plaintext, MAC and padding pass through the one cipher initialised in the
 * constructor. Cipher, MAC and buffers are reused across calls, so records must be encrypted one
 * at a time and in order.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

class RecordEncryptor extends RecordEncryptor2 {
    static final int BLOCK_COUNT = 16;
    static final int MAX_PADDING = 256;
    /**
     * Index n-1 holds n padding bytes; built once and shared by every record.
     */
    private static final byte[][] PADDING_TABLE = buildPaddingTable();
    private final ProtocolVersion protocolVersion;
    private final MacFunction mac;
    private final ByteBuffer macBuffer;
    private final SecureRandom random;
    private final Cipher cipher;
    private final ByteBuffer padBuffer;

    RecordEncryptor(ProtocolVersion protocolVersion, CipherSuite3 macAlgorithm, Cipher cipher, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag, Provider provider, SecureRandom random) throws GeneralSecurityException {
        this.protocolVersion = protocolVersion;
        this.cipher = cipher;
        this.mac = new RecordMac(macAlgorithm, macKey, provider, protocolVersion, macFlag);
        this.macBuffer = ByteBuffer.allocate(this.mac.getMacLength());
        this.random = random;
        // Sized to one cipher block, used for the random explicit IV.
        this.padBuffer = ByteBuffer.allocate(cipher.getBlockSize());
        // Mode 1 is Cipher.ENCRYPT_MODE; the cipher is not re-initialised per record, so its state
        // carries from one record to the next.
        cipher.init(1, cipherKey, new IvParameterSpec(iv));
    }

    @Override
    int encryptDirect(int contentType, ByteBuffer[] sources, int offset, int count, ByteBuffer output) throws ShortBufferException {
        int start = output.position();
        // Total plaintext across the source buffers; it goes into the MAC header and sizes the
        // padding.
        int length = (int)BufferUtils.remainingCount(sources, offset, count);
        this.mac.updateHeader(contentType, length);
        BufferUtils.updateDigest(this.mac, sources, offset, count);
        // From this version on each record starts with a random explicit IV block.
        if (this.protocolVersion.compareTo(ProtocolVersion.TLS_1_1) >= 0) {
            // Random bytes are encrypted ahead of the plaintext, so output starts with one extra
            // block.
            this.random.nextBytes(this.padBuffer.array());
            this.padBuffer.rewind();
            BufferUtils.cipherUpdate(this.cipher, this.padBuffer, output);
        }

        BufferUtils.cipherUpdateAll(this.cipher, sources, offset, count, output);
        this.macBuffer.rewind();
        this.mac.writeMac(this.macBuffer);
        this.macBuffer.rewind();
        BufferUtils.cipherUpdate(this.cipher, this.macBuffer, output);
        // Padding covers plaintext plus MAC: with a 16-byte block, 100 plaintext bytes and a
        // 20-byte MAC give 120, 120 % 16 = 8, so 8 padding bytes of value 7.
        byte[] padding = this.getPadding(length + this.mac.getMacLength());
        BufferUtils.cipherUpdateArray(this.cipher, padding, 0, padding.length, output);
        assert output.position() - start == (this.protocolVersion.compareTo(ProtocolVersion.TLS_1_1) >= 0 ? this.padBuffer.capacity() : 0) + length + this.mac.getMacLength() + padding.length;
        return output.position() - start;
    }

    private byte[] getPadding(int length) {
        int blockSize = this.cipher.getBlockSize();
        // Always between 1 and blockSize: a length already a multiple of the block gets a full
        // block of padding, never none; the table supports block sizes up to 16.
        int paddingLength = blockSize - length % blockSize;
        return PADDING_TABLE[paddingLength - 1];
    }

    private static byte[][] buildPaddingTable() {
        byte[][] table = new byte[16][];

        for(int i = 0; i < 16; ++i) {
            table[i] = makePadding(i + 1);
        }

        return table;
    }

    // Each padding byte holds the padding length minus one.
    private static byte[] makePadding(int length) {
        byte[] padding = new byte[length];
        // For length 3 this gives {2, 2, 2}.
        Arrays.fill(padding, (byte)(length - 1));
        return padding;
    }
}
