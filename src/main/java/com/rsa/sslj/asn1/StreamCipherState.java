/*
 * Decrypts records protected by a stream cipher and checks their MAC. The cipher is initialised
 * once in the constructor and never reset, so its state runs on from one record to the next. Each
 * fragment is decrypted whole, MAC included, into an array-backed destination.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * A decryptor class for cipherstream encodings.
 */
final class StreamCipherState extends AbstractRecordDecryptor
{
    private final Cipher cipher;
    private final SecretKey key;
    private final MacFunction mac;

    StreamCipherState(ProtocolVersion tlsVersion, CipherSuite3 suite, Cipher cipher,
                                   SecretKey key, SecretKey mackey, boolean useV2Record, Provider provider)
            throws GeneralSecurityException
    {
        this.cipher = cipher;
        this.key = key;
        this.cipher.init(Cipher.DECRYPT_MODE, this.key);
        this.mac = new RecordMac(suite, mackey, provider, tlsVersion, useV2Record);
    }

    @Override
    int decryptSingle(int contentType, ByteBuffer fragment, ByteBuffer destination)
            throws ShortBufferException
    {
        // Example: a 120-byte fragment with a 20-byte MAC gives ctLength 100; the decrypted MAC
        // then sits at destination offsets 100 to 119.
        int ctLength = fragment.remaining() - mac.getMacLength();
        if (ctLength < 0) {
            throw new AlertException("TLSCiphertext fragment smaller than mac size.",
                                     20);
        }
        int destPos = destination.position();
        BufferUtils.cipherUpdate(cipher, fragment, destination);

        mac.updateHeader(contentType, ctLength);
        mac.update(destination.array(), destination.arrayOffset() + destPos, ctLength);

        // The position is set just past the plaintext so the decrypted MAC lies beyond it, and
        // only ctLength is returned.
        destination.position(destPos + ctLength);

        mac.verifyMac(destination.array(), destination.arrayOffset() + destination.position());

        return ctLength;
    }
}
