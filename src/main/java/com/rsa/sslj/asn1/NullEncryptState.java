/*
 * Protects records without encryption: the plaintext is copied to the output unchanged and
 * followed by a MAC over the record header and plaintext, computed by a RecordMac built from the
 * suite, key and version.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.SecretKey;

final class NullEncryptState extends RecordEncryptor2 {

	private final MacFunction cipher;

	NullEncryptState(ProtocolVersion version, CipherSuite3 cs, SecretKey key, boolean client,
			Provider intree) throws GeneralSecurityException {
		cipher = new RecordMac(cs, key, intree, version, client);
	}

	@Override
	int encryptDirect(int senderReportedType, ByteBuffer[] buffers, int off, int len, ByteBuffer output) {
		int startPos = output.position();
		int plaintextLen = (int) BufferUtils.remainingCount(buffers, off, len);
        // The header goes in first because updateHeader restarts the MAC; the returned count is
        // plaintext length plus MAC length.
        cipher.updateHeader(senderReportedType, plaintextLen);
        BufferUtils.updateDigest(cipher, buffers, off, len);
		int copied = BufferUtils.gather(buffers, off, len, output);
		assert copied == plaintextLen;
		cipher.writeMac(output);
		assert (output.position() - startPos) == (copied + cipher.getMacLength());
		return output.position() - startPos;
	}

}
