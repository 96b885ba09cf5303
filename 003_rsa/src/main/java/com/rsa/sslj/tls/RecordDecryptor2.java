/*
 * Decrypts one record at a time: plaintext data is followed by a MAC. The cipher is initialized
 * once in the constructor and then processes each fragment in turn. The SslMac engine hashes a
 * header built from the record number and data length together with the decrypted data, then
 * compares the result with the trailing MAC bytes.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordDecryptor2 extends AbstractRecordDecryptor {
    private final Cipher cipher;
    private final SecretKey key;
    private final MacEngine mac;

    RecordDecryptor2(ProtocolVersion version, CipherSuite2 cipherSuite, Cipher cipher,
        SecretKey key, SecretKey macKey, boolean sslLegacyPadding, Provider provider)
        throws GeneralSecurityException {
        this.cipher = cipher;
        this.key = key;

        // The cipher is initialized here only, with the key and no IV parameter; decryptSingle
        // never initializes it again.
        this.cipher.init(Cipher.DECRYPT_MODE, this.key);

        this.mac = new SslMac(cipherSuite, macKey, provider, version, sslLegacyPadding);
    }

    @Override
    int decryptSingle(int recordNumber, ByteBuffer fragment, ByteBuffer result)
        throws ShortBufferException {
        // Calculate the data length
        final int encLength = fragment.remaining();
        final int macLength = mac.getMacLength();
        final int length = encLength - macLength;
        // With a 20-byte MAC, a 10-byte fragment gives -10 and fails before any decryption.
        if (length < 0) {
            throw new AlertException("TLSCiphertext fragment smaller than mac size.",
                20); // bad_record_mac
        }
        // Recording the start lets the MAC cover exactly the plaintext just written. result must
        // be array-backed because array() is read.
        final int startPosition = result.position();
        CipherUtil.process(cipher, fragment, result);

        // Set the mac in advance
        mac.updateHeader(recordNumber, length);

        // Calculate the data mac
        mac.update(result.array(), result.arrayOffset() + startPosition, length);

        // Example: a 36-byte fragment with a 20-byte MAC gives length 16. Position moves to
        // start+16, and the MAC is checked against the decrypted bytes start+16..start+35, which
        // lie beyond the returned data length.
        result.position(startPosition + length);

        mac.checkMacBytes(result.array(), result.arrayOffset() + result.position());

        return length;
    } // decryptSingle(int, ByteBuffer, ByteBuffer)
} // class RecordDecryptor2
