/*
 * Decrypts by plain copy: every remaining source byte is put into dst and the count is returned.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

final class PlainCopyEngine
	extends AbstractRecordDecryptor
{
	int decryptSingle(int offset, ByteBuffer src, ByteBuffer dst)
	{
		int startCount = dst.position();
		dst.put(src);
		return dst.position() - startCount;
	}
}
