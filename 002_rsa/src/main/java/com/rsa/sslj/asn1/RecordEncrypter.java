package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.SecretKey;

final class RecordEncrypter extends AbstractEncrypter {

	private final MacComputer cipher;

	RecordEncrypter(ProtocolVersion version, CipherSuite cs, SecretKey key, boolean client,
			Provider intree) throws GeneralSecurityException {
		cipher = new CipherState(cs, key, intree, version, client);
	}

	@Override
	int encryptArray(int senderReportedType, ByteBuffer[] buffers, int off, int len, ByteBuffer output) {
		int startPos = output.position();
		int plaintextLen = (int) BufferUtil.remainingBytes(buffers, off, len);
        cipher.start(senderReportedType, plaintextLen);
        BufferUtil.feed(cipher, buffers, off, len);
		int copied = BufferUtil.copyInto(buffers, off, len, output);
		assert copied == plaintextLen;
		cipher.finish(output);
		assert (output.position() - startPos) == (copied + cipher.macLength());
		return output.position() - startPos;
	}

	@Override
	public void clear() {
		if (Debug.isVerbose())
			Debug.println("Clearing sensitive encrypter data");
		SecretWiper.wipe(cipher);
	}

}
