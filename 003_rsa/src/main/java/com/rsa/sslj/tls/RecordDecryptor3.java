/*
 * Decrypts and authenticates one block-cipher record, discarding the explicit IV block for TLS 1.1
 * and later, then stripping the padding and the MAC. The cipher is initialized once with the write
 * key and IV and carries its state from record to record, so records must arrive in order. A
 * padding fault is only recorded, and it is raised after the MAC has been computed and checked
 * over the data.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class RecordDecryptor3 extends AbstractRecordDecryptor {
  private final ProtocolVersion protocolVersion;
  private final Cipher cipher;
  private final MacEngine mac;
  /**
   * Receives the single decrypted block that is discarded when skipping the explicit IV.
   */
  private final byte[] scratch;

  RecordDecryptor3(ProtocolVersion protocolVersion, CipherSuite2 cipherSuite, Cipher cipher, SecretKey clientWriteKey, byte[] clientWriteIv, SecretKey clientWriteMacKey, boolean requestFips140Mac, Provider rsaJcaProvider) throws GeneralSecurityException {
    this.protocolVersion = protocolVersion;
    this.cipher = cipher;
    this.mac = new SslMac(cipherSuite, clientWriteMacKey, rsaJcaProvider, protocolVersion, requestFips140Mac);
    this.scratch = new byte[this.cipher.getBlockSize()];
    // Mode 2 is Cipher.DECRYPT_MODE.
    this.cipher.init(2, clientWriteKey, new IvParameterSpec(clientWriteIv));
  }

  int decryptSingle(int contentTypeCode, ByteBuffer ciphertext, ByteBuffer plaintext) throws ShortBufferException {
    int blockSize = this.cipher.getBlockSize();
    // Empty or non-block-aligned ciphertext is rejected before the cipher processes anything.
    if (ciphertext.hasRemaining() && ciphertext.remaining() % blockSize == 0) {
      if (this.protocolVersion.compareTo(ProtocolVersion.TLS_V1_1) >= 0) {
        // Decrypts the first block into scratch and discards it, then moves past that block so
        // that only the record body reaches plaintext.
        int updateLength = this.cipher.update(ciphertext.array(), ciphertext.arrayOffset() + ciphertext.position(), blockSize, this.scratch);

        assert updateLength == blockSize;

        ciphertext.position(ciphertext.position() + blockSize);
      }

      int startPosition = plaintext.position();
      CipherUtil.process(this.cipher, ciphertext, plaintext);
      int macLength = this.mac.getMacLength();
      // The extra minus one is for the padding-length byte. For example, 48 decrypted bytes with a
      // 20-byte MAC leave 27 bytes of data plus padding.
      int dataLength = plaintext.position() - startPosition - macLength - 1;
      if (dataLength < 0) {
        throw new AlertException("Record plaintext length is smaller than the MAC size.", 20);
      } else {
        boolean badPaddingFound = false;
        int paddingLength = readPaddingLength(plaintext);
        // An oversized or malformed padding is treated as length zero, so the MAC is still
        // computed over a full-length range before the padding alert is thrown.
        if (paddingLength > dataLength) {
          paddingLength = 0;
          badPaddingFound = true;
        } else if (!checkPadding(plaintext.array(), plaintext.arrayOffset() + plaintext.position() - 1 - paddingLength, paddingLength)) {
          paddingLength = 0;
          badPaddingFound = true;
        }

        dataLength -= paddingLength;
        this.mac.updateHeader(contentTypeCode, dataLength);
        this.mac.update(plaintext.array(), plaintext.arrayOffset() + startPosition, dataLength);
        this.mac.checkMacBytes(plaintext.array(), plaintext.arrayOffset() + startPosition + dataLength);
        if (badPaddingFound) {
          throw new AlertException("Bad padding", 20);
        } else {
          // Moves the position back to the end of the data, so the MAC, the padding and the length
          // byte drop out of the plaintext view.
          plaintext.position(startPosition + dataLength);
          return dataLength;
        }
      }
    } else {
      throw new AlertException("Record ciphertext length is not a multiple of the block size.", 20);
    }
  }

  private static int readPaddingLength(ByteBuffer plaintext) {
    byte b = plaintext.get(plaintext.position() - 1);
    return b & 255;
  }

  /**
   * SSLv3 accepts any padding bytes. TLS 1.0 and later require each padding byte to equal the
   * count: a count of 3 needs the bytes 3, 3, 3 before the length byte.
   */
  private boolean checkPadding(byte[] buffer, int offset, int count) {
    if (this.protocolVersion.compareTo(ProtocolVersion.TLS_V1_0) >= 0) {
      for (int i = 0; i < count; ++i) {
        if ((buffer[offset + i] & 255) != count) {
          return false;
        }
      }
    }

    return true;
  }
}
