/*
 * Passes record data through unchanged: every remaining byte is copied into the fragment buffer
 * and the count is returned.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

final class NullCopyEngine
	extends RecordEncryptor
{

	int doEncrypt(int compressedContentType, ByteBuffer dataBuffer, ByteBuffer fragmentBuffer)
	{
		int startCount = fragmentBuffer.position();
		fragmentBuffer.put(dataBuffer);
		return fragmentBuffer.position() - startCount;
	}
}
