/*
 * Encrypts TLS record plaintext from one buffer, or from a scattered array cut to at most one
 * record's plaintext per call. Array-backed input goes straight to the subclass cipher. Other
 * input is first gathered into plaintextBuffer, and output without a backing array is staged in
 * ciphertextBuffer and then copied out. A GeneralSecurityException becomes an AlertException with
 * code 80. doEncrypt and encryptDirect call each other here, so a subclass has to override at
 * least one of them.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

abstract class RecordEncryptor implements RecordCipher
{
  static final String ENCRYPT_ERROR_MESSAGE = "Could not encrypt the TLS record plaintext";

  /**
   * Per-record plaintext limit, changed only through setSequence.
   */
  private int maxPlaintextSize = 16384;
  /**
   * Allocated once, from the initial limit of 16384 bytes.
   */
  private final ByteBuffer plaintextBuffer = ByteBuffer.allocate(maxPlaintextSize);
  /**
   * Staging area for ciphertext when out has no backing array; its capacity is also the room both
   * public methods assert out has.
   */
  private final ByteBuffer ciphertextBuffer = ByteBuffer.allocate(16704);
  /**
   * Reused so that doEncrypt can pass one buffer to encryptDirect without allocating an array.
   */
  private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

  /**
   * The argument becomes maxPlaintextSize, the limit used by the size assert and the record
   * splitting below.
   */
  public void setSequence(int sequence)
  {
    maxPlaintextSize = sequence;
  }

  public final int encrypt(int contentType, ByteBuffer plain, ByteBuffer out)
  {
    if (plain == null || out == null)
    {
      throw new IllegalArgumentException();
    }
    assert plain.remaining() <= maxPlaintextSize;
    assert out.remaining() >= ciphertextBuffer.capacity();

    if (SslDebug.plaintextTrace)
    {
      byte[] buffer = new byte[plain.remaining()];
      plain.slice().get(buffer);
      SslDebug.logBytes("***ENCRYPT: Plaintext (" + buffer.length + ")", buffer, true);
    }

    final ByteBuffer tracer;
    if (SslDebug.packetTrace)
    {
      // The duplicate keeps out's starting position, so the ciphertext written can be logged
      // afterward.
      tracer = out.duplicate();
    }
    else
    {
      tracer = null;
    }

    final int result;
    try
    {
      result = doEncrypt(contentType, plain, out);
    }
    catch (GeneralSecurityException gcse)
    {
      throw new AlertException(gcse, 80);
    }

    if (SslDebug.packetTrace)
    {
      tracer.limit(out.position());
      byte[] buffer = new byte[tracer.remaining()];
      tracer.get(buffer);
      SslDebug.logBytes("***ENCRYPT: Ciphertext (" + buffer.length + ")", buffer, true);
    }

    return result;
  }

  int doEncrypt(int contentType, ByteBuffer plain, ByteBuffer out)
      throws GeneralSecurityException
  {
    singleBufferArray[0] = plain;
    return encryptDirect(contentType, singleBufferArray, 0, 1, out);
  }

  public final int encryptScattered(
      int contentType,
      ByteBuffer[] plain,
      int offset,
      int length,
      ByteBuffer out)
  {
    if (plain == null || length <= 0 || offset < 0 || length > plain.length - offset || out == null)
    {
      throw new IllegalArgumentException();
    }
    assert out.remaining() >= ciphertextBuffer.capacity();

    // Empty buffers at either end are dropped, keeping at least one, so the record splitting
    // starts at real data.
    while (length > 1 && plain[offset].hasRemaining() == false)
    {
      ++offset;
      --length;
    }
    while (length > 1 && plain[length + offset - 1].hasRemaining() == false)
    {
      --length;
    }

    int size = 0;
    int tmp = -1;
    int i;
    // Sums remaining bytes until one record is full, and temporarily cuts the limit of the buffer
    // that crosses it. E.g. with limit 16384 and two buffers of 10000, the second is cut to 6384
    // bytes and length becomes 2. If the total stays under the limit, all buffers are used.
    for (i = 0; i < length; ++i)
    {
      ByteBuffer buffer = plain[offset + i];
      size += buffer.remaining();
      if (size < maxPlaintextSize)
      {
        // continue while we're sure we don't need to complete an Application Data record
        continue;
      }

      if (size > maxPlaintextSize)
      {
        tmp = buffer.limit();
        buffer.limit(buffer.limit() - (size - maxPlaintextSize));
      }
      length = i + 1;
      break;
    }

    final ByteBuffer tracer;
    if (SslDebug.packetTrace)
    {
      tracer = out.duplicate();
    }
    else
    {
      tracer = null;
    }

    final int result;
    try
    {
      if (SslDebug.plaintextTrace)
      {
        ByteBuffer[] tmpBuffers = new ByteBuffer[length];
        for (int j = 0; j < tmpBuffers.length; ++j)
        {
          tmpBuffers[j] = plain[offset + j].slice();
        }

        int len = (int)CipherUtil.totalRemaining(tmpBuffers, 0, tmpBuffers.length);
        byte[] buffer = new byte[len];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        CipherUtil.copy(
            tmpBuffers,
            0,
            tmpBuffers.length,
            byteBuffer);
        SslDebug.logBytes("***ENCRYPT: Plaintext (" + buffer.length + ")", buffer, true);
      }

      result = encryptArrayMode(contentType, plain, offset, length, out);
    }
    catch (GeneralSecurityException gcse)
    {
      throw new AlertException(gcse, 80);
    }
    finally
    {
      // Restores the cut limit even on failure, leaving the untaken bytes (3616 in the example)
      // for the next call.
      if (tmp >= 0)
      {
        plain[length + offset - 1].limit(tmp);
      }
    }

    if (tracer != null)
    {
      tracer.limit(out.position());
      byte[] buffer = new byte[result];
      tracer.get(buffer);
      SslDebug.logBytes("***ENCRYPT: Ciphertext (" + buffer.length + ")", buffer, true);
    }

    return result;
  }

  int encryptArrayMode(int contentType, ByteBuffer[] plain, int offset, int length, ByteBuffer out)
      throws GeneralSecurityException
  {
    // Direct encryption needs every input buffer and out to be array-backed; otherwise the bytes
    // are copied.
    if (CipherUtil.hasArrays(plain, offset, length) && out.hasArray())
    {
      return encryptDirect(contentType, plain, offset, length, out);
    }
    else
    {
      return encryptCopied(contentType, plain, offset, length, out);
    }
  }

  int encryptDirect(int contentType, ByteBuffer[] plain, int offset, int length, ByteBuffer out)
      throws GeneralSecurityException
  {
    // A single buffer, or a first buffer already holding a full record, is encrypted alone, and
    // only that buffer is consumed.
    if (length == 1 || plain[offset].remaining() == maxPlaintextSize)
    {
      return doEncrypt(contentType, plain[offset], out);
    }
    else
    {
      // Several buffers are copied into a single record
      return encryptCopied(contentType, plain, offset, length, out);
    }
  }

  private int encryptCopied(int contentType, ByteBuffer[] plain, int offset, int length, ByteBuffer out)
      throws GeneralSecurityException
  {
    final ByteBuffer plainNio;
    if ((length == 1 || plain[offset].remaining() == maxPlaintextSize)
        && CipherUtil.hasArrays(plain, offset, length))
    {
      plainNio = plain[offset];
    }
    else
    {
      // Setting limit and rewinding give room for up to maxPlaintextSize bytes from index 0, and
      // flip then exposes exactly the copied bytes.
      plainNio = plaintextBuffer;
      plainNio.limit(maxPlaintextSize);
      plainNio.rewind();
      CipherUtil.copy(
          plain,
          offset,
          length,
          plainNio);
      plainNio.flip();
    }

    final int result;
    if (out.hasArray())
    {
      result = doEncrypt(contentType, plainNio, out);
    }
    else
    {
      // Without a backing array in out, ciphertext is produced in ciphertextBuffer and then copied
      // into out, advancing out's position.
      ciphertextBuffer.clear();
      result = doEncrypt(contentType, plainNio, ciphertextBuffer);
      ciphertextBuffer.flip();

      out.put(ciphertextBuffer);
    }

    return result;
  }
}
