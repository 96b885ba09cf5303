/*
 * Encrypts a record with a cipher that adds no padding and no IV, as the length assertion
 * requires. The MAC is computed over the header and the plaintext, the plaintext is encrypted
 * straight into dst, and then the MAC itself is encrypted after it. The result is plaintext length
 * plus MAC length.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordEncryptor2 extends RecordEncryptor {
  private final Cipher cipher;
  private final SecretKey key;
  private final MacEngine mac;
  private final ByteBuffer buffer;

  RecordEncryptor2(ProtocolVersion protocolVersion,
                   CipherSuite2 cipherSuite,
                   Cipher cipher,
                   SecretKey clientWriteKey,
                   SecretKey clientWriteMacKey,
                   boolean requestFips140Mac,
                   Provider rsaJcaProvider)
          throws GeneralSecurityException {
    this.cipher = cipher;
    this.key = clientWriteKey;
    this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
    this.mac = new SslMac(cipherSuite,
            clientWriteMacKey, rsaJcaProvider, protocolVersion, requestFips140Mac);
    // Reused on every call and sized to exactly one MAC.
    this.buffer = ByteBuffer.allocate(this.mac.getMacLength());
  }

  int encryptDirect(int contentType, ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws ShortBufferException {
    int startMessagePos = dst.position();
    int ptLen = (int) CipherUtil.totalRemaining(srcs, offset, length);
    // The header has to be fed before the data so that the MAC covers them in the order the
    // receiver recomputes it.
    this.mac.updateHeader(contentType, ptLen);
    CipherUtil.updateMac(this.mac, srcs, offset, length);
    CipherUtil.processAll(this.cipher, srcs, offset, length, dst);
    // Rewinding before and after appendMac lets the same buffer be filled and then read in full on
    // each call.
    this.buffer.rewind();
    this.mac.appendMac(this.buffer);
    this.buffer.rewind();
    CipherUtil.process(this.cipher, this.buffer, dst);
    assert dst.position() - startMessagePos == ptLen + this.mac.getMacLength();

    return dst.position() - startMessagePos;
  }
}
