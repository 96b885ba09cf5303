/*
 * Declares how a message reports its type and length, writes itself, and parses bytes.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

public interface TlsMessage {
  int PUBLIC_EXPONENT = 65537;

  ExtensionType getContentType();

  void write(ByteBuffer byteBuffer);

  int getEncodedLength();

  void parse(byte[] bytes);

  byte[] getBytes();

  int getLength();
}
