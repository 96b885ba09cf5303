package com.rsa.sslj.asn1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Various byte-level functions.
 */

public final class BytesUtil {

  /**
   * Private constructor to disallow instantiation of the byte utilities class.
   */
  private BytesUtil() {}

  // Size of the temporary buffer used by this class for transferring bytes.
  static final int BUFFER_SIZE = 4096;

  /**
   * Copies all bytes from the source channel to the destination channel. The
   * first failure that occurs (e.g. on read or write) halts the copying and
   * produces an IOException.
   * 
   * @param sourceChannel the Channel to read from
   * @param destinationChannel the Channel to be written to
   * @throws IOException if an error occurs reading or writing data
   */
  static void copyChannel(
    ReadableByteChannel sourceChannel,
    WritableByteChannel destinationChannel) throws IOException {

    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    // Create a view that can be rewound and reused for each write, avoiding
    // unnecessary allocations
    ByteBuffer slice = buffer.asReadOnlyBuffer();

    // Ends only at end of stream (-1); a read returning 0 makes an empty pass.
    while (sourceChannel.read(buffer) != -1) {
      // Fill read-only view with the next N bytes, then write them, reusing
      // the same view each time
      slice.limit(buffer.position()).rewind();
      // A channel write may take fewer bytes than offered, so repeat until the view is drained.
      while (slice.hasRemaining())
        destinationChannel.write(slice);
      // Clearing is only correct after the view is drained, since both share one content.
      buffer.clear();
    }
  }

  /**
   * Calculates the base-2 logarithm of n, rounded down.
   * 
   * @param n a positive number
   * @return the largest k such that 2^k is less than or equal to n
   */
  public static int log2(int n) {
    if (n < 1)
      throw new IllegalArgumentException(
          "Parameter n is not a positive integer. (n=" + n + ")");
    // Binary search over widths 16, 8, 4, 2, 1: whenever n exceeds the low-bit mask, those bits
    // are shifted out and counted. Example n = 1000: above 0xFF gives result 8, n = 3; above 0x1
    // gives result 9, n = 1.
    int result = 0;
    int bitsPerLevel = 16; // Integer has 32 bits i.e. five 2^k bits, k>= 0.
    int shiftRigger = -1; // All ones in binary form.
    do {
      shiftRigger = shiftRigger >>> bitsPerLevel;
      if (n > shiftRigger) {
        result += bitsPerLevel; // Adjust level.
        n = n >>> bitsPerLevel; // Right shift for the next level.
      }
      bitsPerLevel = bitsPerLevel >>> 1; // Move to the next 2^i bits.
    }
    while (bitsPerLevel > 0);
    return result;
  }

  /**
   * Calculates the base-2 logarithm of n, rounded down.
   * 
   * @param n a positive number
   * @return the largest k such that 2^k is less than or equal to n
   */
  public static int log2(long n) {
    if (n < 1L)
      throw new IllegalArgumentException(
          "Parameter n is not a positive integer. (n=" + n + ")");

    // Same search with widths 32 down to 1; n is positive, so the unsigned shifts never meet a
    // sign bit.
    int result = 0;
    int bitsPerLevel = 32; // Long value has 64 bits i.e. six 2^k bits, k>= 0.
    long shiftRigger = -1L; // All ones in binary format.
    do {
      shiftRigger = shiftRigger >>> bitsPerLevel;
      if (n > shiftRigger) {
        result += bitsPerLevel; // Adjust level.
        n = n >>> bitsPerLevel; // Right shift for the next level.
      }
      bitsPerLevel = bitsPerLevel >>> 1; // Move to the next 2^i bits.
    }
    while (bitsPerLevel > 0);
    return result;
  }

  /**
   * Converts a sequence of bytes to a hex-encoded string.
   * 
   * @param bytes A sequence of bytes to be encoded
   * @return the hex-encoded string representing the input bytes
   */
  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; ++i) {
      // The byte is sign-extended before shifting; masking with 0xF keeps only the high nibble.
      // Digits are lower case: {0x0A, (byte) 0xFF} gives "0aff".
      chars[i * 2] = Character.forDigit((bytes[i] >>> 4) & 0xF, 16);
      chars[i * 2 + 1] = Character.forDigit(bytes[i] & 0xF, 16);
    }
    return new String(chars);
  }

  /**
   * Convert a sequence of bytes to a hex-encoded string and then abbreviate it.
   * 
   * @param bytes A sequence of bytes to be encoded
   * @return the abbreviated hex-encoded string
   */
  public static String toAbbreviatedHex(byte[] bytes) {
    // Dump bytes as a hex string, truncating after 50 bytes of output.
    int byteCount = Math.min(50, bytes.length);
    // Two digits per byte plus opening quote, closing quote and 'H', and three more for "..." when
    // truncated. Example: 60 bytes give 50 * 2 + 3 + 3 = 106 chars; an empty array gives "''H".
    int charCount = byteCount * 2 + 3;
    if (byteCount < bytes.length)
      charCount += 3;

    char[] str = new char[charCount];
    str[0] = '\'';
    for (int i = 0; i < byteCount; ++i) {
      str[i * 2 + 1] = Character.forDigit((bytes[i] >>> 4) & 0xF, 16);
      str[i * 2 + 2] = Character.forDigit(bytes[i] & 0xF, 16);
    }
    if (byteCount < bytes.length) {
      str[str.length - 5] = '.';
      str[str.length - 4] = '.';
      str[str.length - 3] = '.';
    }
    str[str.length - 2] = '\'';
    str[str.length - 1] = 'H';

    return new String(str);
  }

  /**
   * Converts a hex-encoded string to a sequence of bytes.
   * 
   * @param hex A hex-encoded String where each pair of hex characters represent
   *          a byte
   * @return the byte array represented by the input string
   */
  public static byte[] fromHex(String hex) {
    // An odd trailing character is ignored, so "abc" yields one byte.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; ++i) {
      bytes[i] = (byte)((Character.digit(hex.charAt(i * 2), 16) << 4) | Character
          .digit(hex.charAt(i * 2 + 1), 16));
    }
    return bytes;
  }

  /**
   * Converts an int[] array to a long[] array.
   * 
   * @param ivec The int array to be converted
   * @return the converted array where each element is a long
   */
  public static long[] toLongArray(int[] ivec) {
    if (ivec == null)
      return null; // Keep null value as is.
    long[] lvec = new long[ivec.length];
    for (int i = 0; i < lvec.length; ++i) {
      // Widening sign-extends, so -1 stays -1.
      lvec[i] = ivec[i];
    }
    return lvec;
  }

  /** Lookup table holding the bit-reversed value of every byte. */
  static final byte[] BIT_REVERSE_TABLE = new byte[256];

  static {
    // Must stay after the table declaration, since static initializers run in text order.
    for (int i = 0; i < BIT_REVERSE_TABLE.length; i++) {
      BIT_REVERSE_TABLE[i] = reverseBits((byte)i);
    }
  }

  /**
   * Gets all data between source position and limit, and copies it into the
   * destination buffer in reverse byte order, with each byte bit-reversed.
   * Both positions are updated when the copy completes.
   */
  public static void reverseBitsInto(
    ByteBuffer source,
    ByteBuffer destination) {
    // Absolute puts run downward from end, so the first source byte lands last, and the
    // destination position moves only at the end. Destination needs source.remaining() bytes from
    // its position. Example: source {0x01, 0x06} gives {0x60, 0x80}.
    int end = destination.position() + source.remaining();
    for (
      int dst = end;
      source.hasRemaining();) {
      destination.put(--dst, BIT_REVERSE_TABLE[source.get() & 0xFF]);
    }

    destination.position(end);
  }

  /**
   * Bit reverses a single byte on a bit-by-bit basis.
   */
  private static byte reverseBits(byte b) {
    int result = 0;

    // Runs exactly eight times taking the lowest bit, so sign bits shifted in by b >>= 1 are never
    // read. Example: 0x06 becomes 0x60.
    for (int counter = 8; ; ) {
      result = (result << 1) | (b & 1);
      b >>= 1;

      if (--counter <= 0) {
        break;
      }
    }

    return (byte) result;
  }

  /**
   * Reads a class-path resource into a buffer, stopping at the end of the
   * stream or at the first zero character.
   */
  public static StringBuffer readResource(String resName) {
    BufferedReader in = new BufferedReader(new InputStreamReader(BytesUtil.class.getResourceAsStream(resName)));
    StringBuffer sb = new StringBuffer();
    int c;
    // Stops at end of stream (-1) and also at a NUL character, because the test is > 0.
    while ( (c=readChar(in)) > 0)
      sb.append((char) c);
    return sb;
  }

  private static int readChar(BufferedReader in) {
    try {
      return in.read();
    } catch (IOException e) {
      // Rethrown unchecked so the read can sit in a loop condition.
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the bytes of source from sourceIndex on into target, ending at
   * targetIndex, in reverse byte order with each byte bit-reversed.
   */
  public static void copyReversed(byte[] source, int sourceIndex, byte[] target, int targetIndex) {
    // targetIndex is moved past the last slot and filled downward, so bytes land in
    // target[targetIndex .. targetIndex + n - 1]. Example: source length 4, sourceIndex 1,
    // targetIndex 2 fills target[4], target[3], target[2].
    targetIndex += source.length - sourceIndex;
    while (sourceIndex < source.length) {
      target[--targetIndex] = BIT_REVERSE_TABLE[source[sourceIndex++] & 0xff];
    }
  }

  /** Returns the remaining bytes of the buffer, reading them. */
  public static byte[] toBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    // Advances the buffer's position to its limit.
    buffer.get(bytes);
    return bytes;
  }

  /** Returns a copy of length bytes of source from offset on. */
  public static byte[] copyRange(byte[] source, int offset, int length) {
    byte[] result = new byte[length];
    System.arraycopy(source, offset, result, 0, length);
    return result;
  }
}
