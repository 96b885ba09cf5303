package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.SecretKey;

/**
 * Record decrypter for TLS streams.
 *
 */
final class RecordDecryptor extends AbstractDecrypter {

    /** Record cipher state. */
    private final MacComputer cipher;

    /**
     * Create a new RecordDecryptor.
     *
     * @param recordProtocolVersion Protocol Version.
     * @param cs                    CipherSuite.
     * @param encryptionKey         Write Key
     * @param initializeForDecrypt  Initialize cipher for decrypt.
     * @param jsafeProvider         The {@link Provider} providing the JSafe implementations for the cipher suite.
     * @throws GeneralSecurityException If there is a cryptography error.
     */
    RecordDecryptor(ProtocolVersion recordProtocolVersion, CipherSuite cs, SecretKey encryptionKey,
                    boolean initializeForDecrypt, Provider jsafeProvider) throws GeneralSecurityException {
        // The CipherState is held through its MacComputer type.
        cipher = new CipherState(cs, encryptionKey, jsafeProvider, recordProtocolVersion, initializeForDecrypt);
    }

    /**
     * Decrypts the record in buffer and copies the plaintext, without the MAC,
     * into the output buffers.
     *
     * @param header     Record Header.
     * @param buffer     buffer to process.
     * @param plainBytes buffers receiving the plaintext.
     * @param off        offset into plainBytes.
     * @param len        Length
     * @return Actual length written.
     */
    int decryptScattered(int header, ByteBuffer buffer, ByteBuffer[] plainBytes, int off, int len) {
        // After in-place decryption, buffer holds the plaintext followed by the MAC.
        this.cipher.decryptInPlace(header, buffer);
        int limit = buffer.limit();
        // Lowering the limit by the MAC length keeps the MAC out of the copied plaintext.
        buffer.limit(limit - this.cipher.getMacLength());
        try {
            return BufferUtil.copyToArrays(buffer, plainBytes, off, len);
        } finally {
            // The original limit is restored even when the copy throws, so the caller's buffer
            // bounds stay unchanged.
            buffer.limit(limit);
        }
    }

    /**
     * Clears the sensitive data (crypt key and HMac key data).
     */
    public void clear() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive decrypter data");
        }
        // Wipes the cipher state, so this decrypter should not be used afterwards.
        SecretWiper.wipe(this.cipher);
    }
}
