package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

final class PlaintextEncrypter extends AbstractDecrypter {

    /**
     * Directly copies the input buffer to the output buffer
     * and returns the number of bytes written.
     */
	@Override
	int decryptSingle(int macFailureAction, ByteBuffer input, ByteBuffer output) {
		// macFailureAction is ignored. Input is drained fully, and too little room in output
		// throws BufferOverflowException before any copy.
		int startPos = output.position();
		output.put(input);
		return output.position() - startPos;
	}

	@Override
	public void clear() {
		// empty -- no data is cached
	}
}
