package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A decryptor class for ciphersuites that use a padded cipherblock encoding.
 */
final class BlockCipherState extends AbstractRecordDecryptor
{

    private final ProtocolVersion version;
    private final Cipher cipher;
    private final MacFunction mac;

    // dummy data used to keep the padding check and MAC work constant
    private final static byte[] PADDING_TABLE = createPaddingTable();
    private static final int HEADER_OVERHEAD = 5;
    private static final int LENGTH_FIELD_SIZE = 8;
    private final static int MAX_PADDING_OVERHEAD = 9;

    private final byte[] ivBlock;

    /**
     * Filler bytes, entry i being (13 + i) % 256. Checks run against this table have their results
     * discarded; only the work they take counts.
     */
    private static byte[] createPaddingTable()
    {
        byte[]padding = new byte[256];
        for (int i = 0; i < padding.length; ++i) {
            padding[i] = (byte)((13 + i)%256);
        }
        return padding;
    }

    /**
     * The cipher is put into decrypt mode here. ivBlock takes the discarded output of the
     * explicit-IV block.
     */
    BlockCipherState(ProtocolVersion tlsVersion, CipherSuite3 suite, Cipher cipher,
                                   SecretKey key, byte[] iv, SecretKey mackey, boolean useV2Record, Provider provider)
            throws GeneralSecurityException
    {
        this.version = tlsVersion;
        this.cipher = cipher;
        this.mac = new RecordMac(suite, mackey, provider, tlsVersion, useV2Record);
        this.ivBlock = new byte[this.cipher.getBlockSize()];
        this.cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    }

    @Override
    int decryptSingle(int contentType, ByteBuffer ciphertext, ByteBuffer plaintext)
            throws ShortBufferException
    {
        final int blockSize = cipher.getBlockSize();
        final int macSize = this.mac.getMacLength();
        final int macBlockSize = this.mac.getBlockSize();
        // at least one cipher block, and enough room for the MAC plus the
        // padding length byte.
        int minLength = Math.max(blockSize, macSize + 1);
        // Example: with a 16-byte block and a 20-byte MAC, max(16, 21) = 21. TLS 1.1 and later add
        // 16, giving 37.
        assert(minLength > 0);
        if (version.compareTo(ProtocolVersion.TLS_V1_1) >= 0) {
            // additional block used for explicit IV, doesn't meet minimum
            // plaintext threshold.
            minLength += blockSize;
        }

        if (!ciphertext.hasRemaining()
                || ciphertext.remaining() < minLength) {
            // Length, padding and MAC failures all use the same alert code 20, so the alert does
            // not reveal which check failed.
            throw new AlertException("Record ciphertext length is less than required minimum.",
                                     20);
        }
        if ((ciphertext.remaining() % blockSize) != 0) {
            throw new AlertException("Record ciphertext length is not a multiple of the block size.",
                                      20);
        }

        //
        // block cipher decryption.
        //

        // handle explicit IV CBC for TLS 1.1. This works by reading a block of
        // ciphertext and updating the cipher (but discarding the
        // result).  The cipher is now seeded by the explicit IV.
        if (version.compareTo(ProtocolVersion.TLS_V1_1) >= 0) {
            int ivadv = cipher.update(ciphertext.array(),
                                      ciphertext.arrayOffset() + ciphertext.position(),
                                      blockSize, ivBlock);
            assert(ivadv == blockSize);
            // The array-based update does not move the buffer, so its position is advanced by
            // hand. ciphertext must be backed by an accessible array.
            ciphertext.position(ciphertext.position() + blockSize);
            // The explicit IV block is not part of the plaintext.
            minLength -= blockSize;
        }

        // now decrypt the record ciphertext.
        int contentOffset = plaintext.position();
        BufferUtils.cipherUpdate(cipher, ciphertext, plaintext);
        int decryptedLength = plaintext.position() - contentOffset;
        if (decryptedLength < minLength || (decryptedLength % blockSize) != 0) {
            // decrypted length smaller than minimum required, or isn't a
            // multiple of cipherblock length.
            throw new AlertException("Record plaintext length is smaller than required minimum.",
                                      20);
        }

        //
        // remove padding
        //
        boolean badPadding = false;
        // The last decrypted byte holds the padding length. position sits just past the decrypted
        // data.
        int padLength = readPaddingLength(plaintext);
        // If the padding cannot fit alongside the MAC and the length byte, it is treated as bad. A
        // full-table check is still run so the work matches the other branch.
        if ((1 + macSize + padLength) > decryptedLength) {
            checkPadding(PADDING_TABLE, 0, PADDING_TABLE.length - 1);
            badPadding = true;
        } else {
            // check the padding bytes in place.
            badPadding = !checkPadding(plaintext.array(), plaintext.arrayOffset()
                                       + plaintext.position() - 1 - padLength,
                                       padLength);
            // Brings the total number of byte checks up to 255 whatever padLength is. Each real
            // padding byte must equal padLength; example: padLength 3 ends in 03 03 03 03.
            checkPadding(PADDING_TABLE, 0, PADDING_TABLE.length - padLength - 1);
        }

        // On bad padding, still compute the MAC so both cases take the same
        // code path.
        int contentLength;
        if (badPadding) {
            contentLength = decryptedLength - macSize;
        } else {
            // Example: 64 decrypted bytes, a 20-byte MAC and padLength 3 give 40 content bytes.
            contentLength = decryptedLength - (1 + macSize + padLength);
        }

        mac.updateHeader(contentType, contentLength);
        mac.update(plaintext.array(), plaintext.arrayOffset() + contentOffset, contentLength);
        // Example: content 40 with a 64-byte MAC block gives (13+40+9+63)/64 = 1 block. With
        // padLength 3 it gives (13+40+9+3+1+63)/64 = 2 blocks, so 64 filler bytes are fed to the
        // MAC.
        final int blocksWithoutPadding = (13 + contentLength + MAX_PADDING_OVERHEAD + macBlockSize - 1) / macBlockSize;
        final int blocksWithPadding = (13 + contentLength + MAX_PADDING_OVERHEAD + padLength + 1 + macBlockSize - 1) / macBlockSize;
        try {
            mac.verifyMac(plaintext.array(),
                plaintext.arrayOffset() + contentOffset + contentLength);
        }
        finally {
            // add MAC work so timing does not depend on the padding length
            if (!badPadding && blocksWithoutPadding != blocksWithPadding) {
                // The filler is capped at the 256-byte table.
                mac.update(PADDING_TABLE, 0, Math.min(Math.abs(blocksWithPadding - blocksWithoutPadding)
                                                          * macBlockSize,
                                                      PADDING_TABLE.length));
            }
        }
        // Thrown only after the MAC is computed, so bad padding and a bad MAC take the same path.
        if (badPadding) {
            throw new AlertException("Bad padding", 20);
        }
        // Only the content stays in plaintext; the MAC, padding and length byte are excluded.
        plaintext.position(contentOffset + contentLength);
        return contentLength;
    }

    private static int readPaddingLength(ByteBuffer plaintext)
    {
        int position = plaintext.position() - 1;
        int padLength = plaintext.get(position) & 0xff;
        return padLength;
    }

    /**
     * Returns true when every checked byte equals padLength. Below TLS 1.0 the result is always
     * true. There is no early exit, so the time taken depends only on padLength.
     */
    private boolean checkPadding(byte[] table, int tableOffset, int padLength)
    {
        boolean badPadding = false;
        for (int i = 0; i < padLength; ++i) {
            badPadding = badPadding | ((table[tableOffset + i] & 0xff) != padLength);
        }
        return version.compareTo(ProtocolVersion.TLS_V1) >= 0 ? !badPadding : true;
    }

}
