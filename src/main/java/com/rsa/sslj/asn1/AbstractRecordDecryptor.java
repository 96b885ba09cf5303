package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * RecordDecryptor implementation logic which provides a base for all decryption
 * implementations. This class shields concrete RecordDecryptor
 * implementations from having to deal with buffer manipulation.
 */
abstract class AbstractRecordDecryptor implements RecordDecoder {

  /** Error message for decrypt failures. */
  static final String DECRYPT_ERROR_MESSAGE =
    "Could not decrypt the TLS record ciphertext";

  /** Capacity of the temporary buffers. */
  private int maxRecordSize = 16704;

  /** A temporary ByteBuffer used to hold encrypted data to decrypt. */
  private ByteBuffer inBuffer = ByteBuffer.allocate(maxRecordSize);

  /** A temporary ByteBuffer used to hold decrypted data. */
  private ByteBuffer outBuffer = ByteBuffer.allocate(maxRecordSize);

  /** A storage area for single element ByteBuffer[] to minimize allocations. */
  private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

  /**
   * Grows the temporary buffers to hold records of the given size plus 320
   * bytes of overhead.
   */
  public void ensureCapacity(int maxRecordSize) {
    int finalSize = maxRecordSize + 320;
    if (finalSize > this.maxRecordSize) {
      this.maxRecordSize = finalSize;
      this.inBuffer = ByteBuffer.allocate(finalSize);
      this.outBuffer = ByteBuffer.allocate(finalSize);
    }
  }

  /** Decrypts a record into a single output buffer. */
  public final int decrypt(int recordType,
                           ByteBuffer input, ByteBuffer output) {
    // Ensure buffers are non-null.
    if (input == null || output == null)
      throw new IllegalArgumentException();

    assert input.remaining() <= 16704;
    assert output.remaining() >= 16704;

    if (Debug.packet) {
      byte[] in = new byte[input.remaining()];
      input.slice().get(in);
      Debug.println("***DECRYPT: Ciphertext (" + in.length + ")", in, true);
    }

    // Make duplicate for conditional plain text print (conserve duplications)
    ByteBuffer duplicate = null;
    if (Debug.plainText) {
      duplicate = output.duplicate();
    }

    int bytesWritten;
    try {
      bytesWritten = this.decryptSingle(recordType, input, output);

    } catch (GeneralSecurityException e) {
      throw new AlertException(e, 80);
    }

    if (Debug.plainText) {
      duplicate.limit(output.position());
      byte[] out = new byte[duplicate.remaining()];
      duplicate.get(out);
      Debug.println("***DECRYPT: Plaintext (" + out.length + ")", out, true);
    }

    return bytesWritten;
  }

  // Wraps the output in a reused single-element array and delegates to
  // decryptDirect.
  int decryptSingle(
    int recordType, ByteBuffer input, ByteBuffer output)
    throws GeneralSecurityException {
    singleBufferArray[0] = output;
    return this.decryptDirect(recordType, input, singleBufferArray, 0, 1);
  }

  /** Decrypts a record into a range of output buffers. */
  public final int decryptBuffers(
    int recordType, ByteBuffer input,
    ByteBuffer[] output, int offset, int length) {

    // Ensure parameters are valid.
    if (input == null || output == null || length <= 0
        || offset < 0 || offset + length > output.length)
      throw new IllegalArgumentException();

    assert input.remaining() <= 16704;

    // Make sure first element has space to copy to, and reduce array bounds.
    for (; length > 0 && !output[offset].hasRemaining(); ++offset, --length)
      ;
    if (length == 0)
      throw new IllegalArgumentException("destination buffer has no remaining bytes.");

    // Make sure last element has space to copy to, and reduce array bounds.
    for (; length > 1; --length) {
      if (output[offset + length - 1].hasRemaining())
        break;
    }

    assert BufferUtils.remainingCount(output, offset, length) >= 16704L;

    if (Debug.packet) {
      byte[] in = new byte[input.remaining()];
      input.slice().get(in);
      Debug.println("***DECRYPT: Ciphertext (" + in.length + ")", in, true);
    }

    // Make duplicates for conditional plain text print (conserve duplications)
    ByteBuffer[] duplicates = null;
    if (Debug.plainText) {
      duplicates = new ByteBuffer[length];
      for (int i = 0; i < length; i++) {
        duplicates[i] = output[i + offset].duplicate();
      }
    }

    int bytesWritten;
    try {
      bytesWritten = this.decryptInternal(
          recordType, input, output, offset, length);

    } catch (GeneralSecurityException e) {
      throw new AlertException(e, 80);
    }

    if (Debug.plainText) {
      for (int i = 0; i < length; i++) {
        duplicates[i].limit(output[i + offset].position());
      }
      byte[] out = new byte[bytesWritten];
      ByteBuffer outBuffer = ByteBuffer.wrap(out);
      BufferUtils.gather(duplicates, 0, length, outBuffer);
      Debug.println("***DECRYPT: Plaintext (" + out.length + ")", out, true);
    }

    return bytesWritten;
  }

  /**
   * Routes the decrypt request to a direct implementation method, or to a
   * method that must copy data in order to decrypt it. Decryptor
   * implementations that are able to decrypt into multiple buffers at once
   * might override this method to decrypt directly into those buffers.
   *
   * @param recordType the type of the record to decrypt (application,
   *        handshake, etc.)
   * @param input the buffer to read encrypted data from
   * @param output the buffers to write decrypted data to
   * @param offset the index of the first output buffer to write to
   * @param length the number of output buffers to write to
   * @return the number of bytes written to the output buffers
   *
   * @throws GeneralSecurityException if the decryptor cannot decrypt data
   *         properly for some reason (this is always fatal)
   */
  int decryptInternal(
    int recordType, ByteBuffer input,
    ByteBuffer[] output, int offset, int length)
    throws GeneralSecurityException {

    if (!input.hasArray() || !BufferUtils.allArrayBacked(output, offset, length))
      return this.decryptCopying(recordType, input, output, offset, length);
    else
      return this.decryptDirect(recordType, input, output, offset, length);
  }

  /**
   * Decrypts a record directly into the provided array of output buffers.
   *
   * @param recordType the type of the record to decrypt (application,
   *        handshake, etc.)
   * @param input the buffer to read encrypted data from
   * @param output the buffers to write decrypted data to
   * @param offset the index of the first output buffer to write to
   * @param length the number of output buffers to write to
   * @return the number of bytes written to the output buffers
   *
   * @throws GeneralSecurityException if the decryptor cannot decrypt data
   *         properly for some reason (this is always fatal)
   */
  int decryptDirect(
    int recordType, ByteBuffer input,
    ByteBuffer[] output, int offset, int length)
    throws GeneralSecurityException {

    /*
     * A single buffer, or a first buffer with room for a whole record, is
     * decrypted into directly; otherwise the data is copied.
     */
    if (length != 1 && output[offset].remaining() < 16704)
      return this.decryptCopying(recordType, input, output, offset, length);
    else
      return this.decryptSingle(recordType, input, output[offset]);
  }

  /**
   * Copies data into a single ByteBuffer and decrypts.
   *
   * @param recordType the record type of the record to decrypt
   * @param input the buffer to read encrypted data from
   * @param output the buffers to write decrypted data to
   * @param offset the first buffer to write to
   * @param length the number of buffers to write to
   * @return the number of bytes written to the output buffers
   *
   * @throws GeneralSecurityException if something goes wrong in decryption
   */
  private int decryptCopying(
    int recordType, ByteBuffer input,
    ByteBuffer[] output, int offset, int length)
    throws GeneralSecurityException {

    // Copy to an array-backed ByteBuffer if needed
    ByteBuffer singleInputBuffer;
    if (input.hasArray()) {
      singleInputBuffer = input;
    } else {
      singleInputBuffer = this.inBuffer;
      singleInputBuffer.clear();
      singleInputBuffer.put(input);
      singleInputBuffer.flip();
    }

    // Now, see if we can still get away without copying again
    int decryptedBytes;

    if (!(length != 1 && output[offset].remaining() < 16704)
        && BufferUtils.allArrayBacked(output, offset, length)) {
      // We can get away with decrypting directly into the output
      decryptedBytes = this.decryptSingle(
          recordType, singleInputBuffer, output[offset]);

    } else {
      // Decrypt to a temporary ByteBuffer, then copy to the outputs
      this.outBuffer.clear();
      decryptedBytes = this.decryptSingle(
          recordType, singleInputBuffer, this.outBuffer);
      this.outBuffer.flip();
      BufferUtils.copyInto(this.outBuffer, output, offset, length);
    }

    return decryptedBytes;
  }
}
