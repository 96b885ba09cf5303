package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.SecretKey;

/**
 * A record decryptor that processes the record MAC and copies the remaining
 * record data to the output unchanged.
 */
final class CipherDecryptor extends AbstractRecordDecryptor {

  /** The MAC function applied to records. */
  private final MacFunction cipher;

  /**
   * Creates a new CipherDecryptor instance.
   *
   * @param params record parameters
   * @param suite the cipher suite
   * @param jceKey the secret key for the record MAC
   * @param profile flag passed to the MAC function
   * @param provider the provider to use
   *
   * @throws GeneralSecurityException if the MAC function cannot be created
   */
  CipherDecryptor(
    ProtocolVersion params, CipherSuite3 suite, SecretKey jceKey,
    boolean profile, Provider provider)
    throws GeneralSecurityException {

    this.cipher = new RecordMac(suite, jceKey, provider, params, profile);
  }

  /**
   * Processes the record MAC, then copies the record data without the MAC
   * into the output buffers.
   *
   * @param recordType the type of the record to decrypt (application,
   *        handshake, etc.)
   * @param input the buffer to read record data from
   * @param output the buffers to write data to
   * @param offset the index of the first output buffer to write to
   * @param length the number of output buffers to write to
   * @return the number of bytes written to the output buffers
   */
  @Override
  int decryptDirect(
    int recordType, ByteBuffer input,
    ByteBuffer[] output, int offset, int length) {
    cipher.computeRecordMac(recordType, input);
    // Restrict input to exclude the MAC data, and copy into the provided buffer
    int oldInputLimit = input.limit();
    input.limit(oldInputLimit - cipher.getMacLength());
    try {
      return BufferUtils.copyInto(input, output, offset, length);
    } finally {
      input.limit(oldInputLimit);
    }
  }
}
