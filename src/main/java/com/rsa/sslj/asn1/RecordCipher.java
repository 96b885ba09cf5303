package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Implementations encrypt plaintext into a record body; RecordLayer keeps one instance for its
 * write direction.
 */
interface RecordCipher
{

	/**
	 * Transform up to remaining() bytes from input into output
	 * @param contentType The record content type.
	 * @param input The input buffer.
	 * @param output The output buffer.
	 * @return The number of bytes processed
	 */
	public int process(int contentType, ByteBuffer input, ByteBuffer output);

	/**
	 * RecordLayer writes the returned value into the record header's length field.
	 */
	int processBuffers(int contentType, ByteBuffer[] inputBuffers, int offset,
			int length, ByteBuffer outputBuffer);

	/**
	 * RecordLayer passes 1 to 16384.
	 */
	void setMaxFragmentSize(int size);
	
}
