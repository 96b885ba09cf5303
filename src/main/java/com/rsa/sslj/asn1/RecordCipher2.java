/*
 * Encrypts one record by computing a MAC over the header and plaintext, then passing the plaintext
 * and the MAC through a cipher that is initialized once for encryption and reused across records.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordCipher2 extends RecordEncryptor2 {

    private final Cipher cipher;
    private final SecretKey key;
    private final MacFunction header;
    private final ByteBuffer buffer;

    RecordCipher2(ProtocolVersion version, CipherSuite3 suite, Cipher cipher,
            SecretKey cipherKey, SecretKey macKey, boolean useLengthHiding,
            Provider provider) throws GeneralSecurityException {

        this.cipher = cipher;
        this.key = cipherKey;
        this.cipher.init(Cipher.ENCRYPT_MODE, key);

        header = new RecordMac(suite, macKey, provider, version, useLengthHiding);

        // Reused scratch space that holds exactly one MAC per record.
        buffer = ByteBuffer.allocate(header.getMacLength());
    }

    @Override
    int encryptDirect(int type, ByteBuffer[] srcs, int offset, int length,
            ByteBuffer dest) throws ShortBufferException {

        int destPosition = dest.position();

        // get length (size without mac)
        int len = (int) BufferUtils.remainingCount(srcs, offset, length);

        // get mac
        header.updateHeader(type, len);
        BufferUtils.updateDigest(header, srcs, offset, length);

        // encrypt data, then the mac
        BufferUtils.cipherUpdateAll(cipher, srcs, offset, length, dest);

        // Rewinding before writeMac and again before encrypting lets the same buffer serve every
        // record.
        buffer.rewind();
        header.writeMac(buffer);
        buffer.rewind();
        BufferUtils.cipherUpdate(cipher, buffer, dest);

        assert dest.position() - destPosition == len + header.getMacLength();

        // For 100 plaintext bytes and a 20-byte MAC this returns 120, the number of bytes added to
        // dest.
        return dest.position() - destPosition;
    }
}
