/*
 * Presents an SslSocketImpl as an InputStream, passing reads, available and close straight through
 * to it; closing the stream closes the socket.
 */
package com.rsa.sslj.tls;

import java.io.IOException;
import java.io.InputStream;

final class ConnectionInputStream
	extends InputStream
{
	private final SslSocketImpl source;
	private final byte singleByte[] = new byte[1];

	ConnectionInputStream(SslSocketImpl source)
	{
		this.source = source;
	}


		public void close() throws IOException
		{
			source.close();
		}

		public int read(byte[] bytes, int offset, int count) throws IOException
		{
			return source.readBytes(bytes, offset, count);
		}

		/**
		 * Synchronized because every call shares one single-byte buffer. A read of zero or fewer
		 * bytes is reported as end of stream.
		 */
		public synchronized int read() throws IOException
		{
			if (read(singleByte) <= 0)
			{
				return -1;
			}
			else
			{
				return singleByte[0] & 0xff;
			}
		}

		public int available() throws IOException
		{
			return source.available();
		}
}
