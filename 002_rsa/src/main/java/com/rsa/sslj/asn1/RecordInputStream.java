/*
 * Adapts a RecordChannel to the InputStream interface by forwarding read, available and close to
 * the channel.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.InputStream;

final class RecordInputStream extends InputStream
{
	private final RecordChannel channel;
	private final byte[] singleByte = new byte[1];
	
	RecordInputStream(RecordChannel channel)
	{
		this.channel = channel;
	}
	
	@Override
	public void close() throws IOException
	{
		channel.close();
	}
	
	@Override
	public int read(byte[] buf, int off, int len) throws IOException
	{
		return channel.read(buf, off, len);
	}

	@Override
	public synchronized int read() throws IOException
	{
		// read(byte[]) forwards to the three-argument read. A return of zero or less yields -1,
		// and the byte is masked into the range 0 to 255.
		return read(singleByte) > 0 ? (singleByte[0] & 0xff) : -1;
	}

	@Override
	public int available() throws IOException
	{
		return channel.available();
	}
}
