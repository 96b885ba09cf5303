/*
 * Decrypts one TLS record into one plaintext buffer or a run of buffers, either straight into the
 * caller's buffer or through private scratch buffers whose output is then scattered. decryptRecord
 * and decryptRecords check arguments, can log the ciphertext and the plaintext written, and turn a
 * GeneralSecurityException into an AlertException with code 80. decryptAuto, decryptSingleOrCopy
 * and decryptViaScratch choose the path. The scratch buffers and singleArray are reused by every
 * call, so calls on one instance must not overlap.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

abstract class AbstractRecordDecryptor implements RecordDecryptor
{
  static final String ERROR_MESSAGE = "Could not decrypt the TLS record ciphertext";
  private int bufferSize = 16704;

  private ByteBuffer scratchIn = ByteBuffer.allocate(this.bufferSize);
  private ByteBuffer scratchOut = ByteBuffer.allocate(this.bufferSize);
  private final ByteBuffer[] singleArray = new ByteBuffer[1];

  /**
   * Replaces both scratch buffers with buffers of length + 320 bytes when that exceeds the current
   * size, so 20000 gives 20320; smaller requests change nothing. Non-array ciphertext is copied
   * whole into scratchIn, so it must fit the current size.
   */
  public void ensureCapacity(int length)
  {
    int minSize = length + 320;
    if (minSize > this.bufferSize) {
      this.bufferSize = minSize;
      this.scratchIn = ByteBuffer.allocate(minSize);
      this.scratchOut = ByteBuffer.allocate(minSize);
    }
  }

  public final int decryptRecord(int seqnum, ByteBuffer ciphertext, ByteBuffer plaintext)
  {
    if ((ciphertext == null) || (plaintext == null)) {
      throw new IllegalArgumentException();
    }

    // These bounds are checked only when assertions are enabled.
    assert (ciphertext.remaining() <= 16704);
    assert (plaintext.remaining() >= 16704);

    if (SslDebug.packetTrace) {
      byte[] debugCipherText = new byte[ciphertext.remaining()];
      ciphertext.slice().get(debugCipherText);
      SslDebug.logBytes("***DECRYPT: Ciphertext (" + debugCipherText.length + ")", debugCipherText, true);
    }

    ByteBuffer debugPlaintextWrapper = null;
    if (SslDebug.plaintextTrace) {
      // The duplicate keeps the starting position. Its limit is later set to the plaintext's new
      // position, so exactly the bytes written are logged.
      debugPlaintextWrapper = plaintext.duplicate();
    }

    int n = 0;
    try {
      n = decryptSingle(seqnum, ciphertext, plaintext);
    } catch (GeneralSecurityException e) {
      throw new AlertException(e, 80);
    }

    if (SslDebug.plaintextTrace) {
      debugPlaintextWrapper.limit(plaintext.position());
      byte[] debugPlaintextBytes = new byte[debugPlaintextWrapper.remaining()];
      debugPlaintextWrapper.get(debugPlaintextBytes);
      SslDebug.logBytes("***DECRYPT: Plaintext (" + debugPlaintextBytes.length + ")", debugPlaintextBytes, true);
    }
    return n;
  }

  /**
   * Puts the buffer in the shared one-element array. When length is 1, the base
   * decryptSingleOrCopy calls back into this method, so a subclass must override one of the two.
   */
  int decryptSingle(int seqnum, ByteBuffer ciphertext, ByteBuffer plaintext) throws GeneralSecurityException {
    this.singleArray[0] = plaintext;
    return decryptSingleOrCopy(seqnum, ciphertext, this.singleArray, 0, 1);
  }

  public final int decryptRecords(int seqnum, ByteBuffer ciphertext, ByteBuffer[] plaintextArray, int start, int length)
  {
    if ((ciphertext == null) || (plaintextArray == null) || (length <= 0) || (start < 0) || (length > plaintextArray.length - start))
    {
      throw new IllegalArgumentException();
    }

    assert (ciphertext.remaining() <= 16704);

    // Drops leading buffers with no room. Three buffers whose first is full leave start 1 and
    // length 2; if no buffer has room, the call throws.
    while ((length > 0) && (!plaintextArray[start].hasRemaining())) {
      start++;
      length--;
    }
    if (length == 0) {
      throw new IllegalArgumentException("destination buffer has no remaining bytes.");
    }

    // Drops trailing full buffers but always keeps at least one.
    while ((length > 1) && (!plaintextArray[(start + length - 1)].hasRemaining())) {
      length--;
    }

    assert (CipherUtil.totalRemaining(plaintextArray, start, length) >= 16704L);

    if (SslDebug.packetTrace) {
      byte[] debugCipherText = new byte[ciphertext.remaining()];
      ciphertext.slice().get(debugCipherText);
      SslDebug.logBytes("***DECRYPT: Ciphertext (" + debugCipherText.length + ")", debugCipherText, true);
    }

    ByteBuffer[] debugPlaintextWrappers = null;
    if (SslDebug.plaintextTrace) {
      debugPlaintextWrappers = new ByteBuffer[length];
      for (int i = 0; i < length; i++)
        debugPlaintextWrappers[i] = plaintextArray[(i + start)].duplicate();
    }
    int n;
    try {
      n = decryptAuto(seqnum, ciphertext, plaintextArray, start, length);
    } catch (GeneralSecurityException e) {
      throw new AlertException(e, 80);
    }

    if (SslDebug.plaintextTrace) {
      for (int i = 0; i < length; i++) {
        debugPlaintextWrappers[i].limit(plaintextArray[(i + start)].position());
      }
      byte[] debugPlaintextBytes = new byte[n];
      CipherUtil.gather(debugPlaintextWrappers, 0, length, ByteBuffer.wrap(debugPlaintextBytes));
      SslDebug.logBytes("***DECRYPT: Plaintext (" + debugPlaintextBytes.length + ")", debugPlaintextBytes, true);
    }

    return n;
  }

  int decryptAuto(int seqnum, ByteBuffer ciphertext, ByteBuffer[] plaintextArray, int start, int length)
    throws GeneralSecurityException
  {
    if ((ciphertext.hasArray()) && (CipherUtil.hasArrays(plaintextArray, start, length)))
    {
      return decryptSingleOrCopy(seqnum, ciphertext, plaintextArray, start, length);
    }

    return decryptViaScratch(seqnum, ciphertext, plaintextArray, start, length);
  }

  int decryptSingleOrCopy(int seqnum, ByteBuffer ciphertext, ByteBuffer[] plaintextArray, int start, int length)
    throws GeneralSecurityException
  {
    // With several buffers and a first one under 16704 bytes, a record may not fit there, so
    // output goes through scratch and is scattered. Otherwise it is written straight into the
    // first buffer.
    if ((length != 1) && (plaintextArray[start].remaining() < 16704)) {
      return decryptViaScratch(seqnum, ciphertext, plaintextArray, start, length);
    }

    return decryptSingle(seqnum, ciphertext, plaintextArray[start]);
  }

  private int decryptViaScratch(int seqnum, ByteBuffer ciphertext, ByteBuffer[] plaintextArray, int start, int length)
    throws GeneralSecurityException
  {
    ByteBuffer scratchCipherText;
    // Array-backed ciphertext is used as is. Otherwise its remaining bytes are copied into
    // scratchIn, which consumes the caller's buffer.
    if (ciphertext.hasArray()) {
      scratchCipherText = ciphertext;
    } else {
      this.scratchIn.clear();
      this.scratchIn.put(ciphertext);
      this.scratchIn.flip();
      scratchCipherText = this.scratchIn;
    }

    // Uses the same size rule as decryptSingleOrCopy and adds non-array outputs: decrypt into
    // scratchOut, flip it, then spread its bytes across the buffers in order.
    if (((length != 1) && (plaintextArray[start].remaining() < 16704)) || (!CipherUtil.hasArrays(plaintextArray, start, length)))
    {
      this.scratchOut.clear();
      int n = decryptSingle(seqnum, scratchCipherText, this.scratchOut);
      this.scratchOut.flip();
      CipherUtil.scatter(this.scratchOut, plaintextArray, start, length);
      return n;
    }

    return decryptSingle(seqnum, scratchCipherText, plaintextArray[start]);
  }
}
