package com.rsa.sslj.asn1;

import com.rsa.jsse.SSLJVersion;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * A CBC record encryptor for TLS 1.0 and older that sends application data
 * as a record of one byte followed by a record of the remaining n-1 bytes,
 * so that the chained IV of a record is not known to whoever chooses its
 * plaintext (1/n-1 record splitting).
 */
final class SplitRecordEncryptor extends RecordEncryptor {
    private boolean oneByteNext;

    SplitRecordEncryptor(ProtocolVersion protocolVersion, CipherSuite3 suite, Cipher cipher, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag, Provider provider, SecureRandom random) throws GeneralSecurityException {
        super(protocolVersion, suite, cipher, cipherKey, iv, macKey, macFlag, provider, random);
    }

    /** Whether record splitting is turned on by the <code>com.rsa.jsse.split</code> property. */
    static boolean isEnabled() {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case. When it is unset or has any other value, splitting stays off.
        return Boolean.getBoolean(SSLJVersion.SPLIT_OPTION_PROP);
    }

    @Override
    int getChunkSize(ByteBuffer[] input, int offset, int length) {
        // The flag alternates, so a one-byte record is always followed by a normal chunk. Input
        // with one byte or less remaining is never split. For 100 bytes the calls return 1, then
        // up to 99.
        this.oneByteNext = !this.oneByteNext && BufferUtils.remainingCount(input, offset, length) > 1;
        return this.oneByteNext ? 1 : super.getChunkSize(input, offset, length);
    }
}
