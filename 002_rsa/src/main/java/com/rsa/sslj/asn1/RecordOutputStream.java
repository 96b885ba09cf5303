/*
 * Adapts a RecordChannel to the OutputStream interface by forwarding write and close to the
 * channel.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.OutputStream;

final class RecordOutputStream extends OutputStream
{
	private final RecordChannel channel;
	private final byte[] singleByte = new byte[1];
	
	RecordOutputStream(RecordChannel channel)
	{
		this.channel = channel;
	}
	
	@Override
	public void close() throws IOException
	{
		channel.close();
	}
	
	@Override
	public void write(byte[] buf, int off, int len) throws IOException
	{
		channel.write(buf, off, len);
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		// Only the low eight bits are kept. Synchronization protects the shared one-byte array.
		singleByte[0] = (byte) b;
		write(singleByte);
	}
}
