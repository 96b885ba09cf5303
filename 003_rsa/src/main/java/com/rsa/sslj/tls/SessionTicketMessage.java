/*
 * Represents a fixed-content message: write, getBytes and both length methods all use the same
 * four constant bytes, and parse accepts only an empty body, raising alert 50 otherwise. getBytes
 * returns the shared array itself.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

public final class SessionTicketMessage implements TlsMessage {
  private static final byte[] encodedBytes = new byte[]{0, 4, 0, 0};

  public SessionTicketMessage() {
  }

  public ExtensionType getContentType() {
    return ExtensionType.TRUNCATED_HMAC;
  }

  public void write(ByteBuffer output) {
    output.put(encodedBytes);
  }

  public void parse(byte[] buffer) {
    if (buffer.length != 0) {
      throw new AlertException(50);
    }
  }

  public byte[] getBytes() {
    return encodedBytes;
  }

  public int getLength() {
    return encodedBytes.length;
  }

  public int getEncodedLength() {
    return encodedBytes.length;
  }
}
