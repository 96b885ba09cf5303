/*
 * Adapts an SslSocketImpl to an OutputStream: array writes and close pass straight to the socket,
 * and single-byte writes reuse one shared buffer under the stream's lock.
 */
package com.rsa.sslj.tls;

import java.io.IOException;
import java.io.OutputStream;

final class ChannelOutputStream extends OutputStream
{

  ChannelOutputStream(SslSocketImpl socket)
  {
    oneByte = new byte[1];
    sink = socket;
  }

  public void close()
      throws IOException
  {
    sink.close();
  }

  public void write(byte bytes[], int offset, int length)
      throws IOException
  {
    sink.writeBytes(bytes, offset, length);
  }

  public synchronized void write(int value)
      throws IOException
  {
    oneByte[0] = (byte)value;
    write(oneByte);
  }

  private final SslSocketImpl sink;
  private final byte oneByte[];
}
