package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Null encrypter: copies the data unchanged.
 */
final class PlaintextDecrypter extends AbstractEncrypter {

	@Override
	int encryptSingle(int macFailureAction, ByteBuffer input, ByteBuffer output) {
		// Copies all of input. If output has less room, BufferOverflowException is thrown and
		// nothing moves.
		int startPos = output.position();
		output.put(input);
		return output.position() - startPos;
	}

	@Override
	public void clear() {
		// empty -- no data is cached
	}

}
