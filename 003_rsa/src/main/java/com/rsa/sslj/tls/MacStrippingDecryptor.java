/*
 * Handles records that carry a MAC but no encryption. SslMac computes the record MAC over the
 * ciphertext, then the payload without its trailing MAC is copied into the plaintext buffers.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.SecretKey;

final class MacStrippingDecryptor extends AbstractRecordDecryptor {
  private final MacEngine cipher;

  MacStrippingDecryptor(ProtocolVersion version, CipherSuite2 suite, SecretKey key, boolean server, Provider provider)
    throws GeneralSecurityException
  {
    this.cipher = new SslMac(suite, key, provider, version, server);
  }

  int decryptSingleOrCopy(int seqnum, ByteBuffer ciphertext, ByteBuffer[] plaintextArray, int start, int length)
  {
    this.cipher.computeRecordMac(seqnum, ciphertext);

    // Shortens the limit only for the copy and restores it in finally, even if scatter throws.
    int limit = ciphertext.limit();
    ciphertext.limit(limit - this.cipher.getMacLength());
    try {
      return CipherUtil.scatter(ciphertext, plaintextArray, start, length);
    } finally {
      ciphertext.limit(limit);
    }
  }
}
