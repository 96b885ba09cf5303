/*
 * Declares what a record layer offers: client-auth and cipher suite setup, protocol version
 * selection, readiness and session access, and encrypting or decrypting single records.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.util.List;

public interface RecordLayer {
  void setClientAuth(boolean wantClientAuth, boolean needClientAuth);

  void configureSuites(List primary, List secondary, boolean mustBeDistinct);

  boolean isReady();

  SSLSessionImpl getConnectionState();

  void setVersion(int majorVersion, int minorVersion);

  boolean decryptRecord(int contentType, ByteBuffer src);

  void encryptRecord(ByteBuffer src);
}
