package com.rsa.sslj.context;

import java.math.BigInteger;

/**
 * Functions for converting and extracting byte and string data.
 */
public abstract class ByteUtils {
  /**
   * Returns the hexadecimal representation of a byte array as a String.
   *
   * @param b the byte array
   * @param offset start of the data
   * @param length number of bytes to convert
   * @return the hexadecimal representation of b as a String.
   */
  public static String toHex(byte[] b, int offset, int length) {
    // Two hex characters per byte; a length of 0 gives an empty string.
    char[] q = new char[length * 2];
    for (int i = 0; i < length; i++) {
      // Masking after the shift keeps the high nibble in 0..15 for negative bytes too. forDigit
      // gives lowercase, so 0xAB becomes "ab".
      q[2 * i] = Character.forDigit((b[i + offset] >>> 4) & 0xf, 16);
      q[2 * i + 1] = Character.forDigit(b[i + offset] & 0xf, 16);
    }
    return new String(q);
  }

  /**
   * Returns the hexidecimal representation of a byte array as a String.
   *
   * @param b the byte array
   * @return the hexadecimal representation of b as a String.
   */
  public static String toHex(byte[] b) {
    return toHex(b, 0, b.length);
  }

  /**
   * Convert a byte array to an integer (big endian).
   *
   * @param output the bytes to convert
   * @return a Integer for the byte array.
   */
  public static Integer toInteger(byte[] output) {
    return new Integer(bytesToInt(output, 0, output.length));
  }

  /**
   * Convert a byte array to an integer (big endian).
   *
   * @param output the bytes to convert
   * @return the integer for this array
   */
  public static int toInt(byte[] output) {
    return bytesToInt(output, 0, output.length);
  }

  /**
   * Convert a subset of a byte array to an integer (big endian).
   *
   * @param bytes the array
   * @param ofs the starting position
   * @param size the number of bytes to use
   * @return the integer value for this sub array, MSB first.
   */
  public static int bytesToInt(byte[] bytes, int ofs, int size) {
    // Only the low 32 bits survive, so with size over 4 the earlier bytes are shifted out.
    // Example: {0x01, 0x02} gives 0x0102 = 258, and {0xff, 0, 0, 0} gives a negative int.
    int num = 0;
    for (int i = 0; i < size; i++) {
      num <<= 8;
      // The mask stops a negative byte from sign-extending into the higher bits.
      num += bytes[ofs + i] & 0xff;
    }
    return num;
  }

  /**
   * Returns the byte array (unsigned) for this BigInteger.  This is the same
   * as toByteArray except that the leading 0 byte has been stripped to
   * provide an unsigned value.  The value will be as small as possible
   * for the number it represents.
   *
   * @return the byte array containing the unsigned big endian representation
   * of a BigInteger.
   */
  public static byte[] unsignedBytes(BigInteger i) {
    // toByteArray is two's complement, so a positive value whose top bit is set gets a leading 0
    // byte. For example, 255 gives {0x00, 0xff}, which is returned as {0xff}. A negative value is
    // returned unchanged.
    byte[] val = i.toByteArray();
    if (val[0] != 0) {
      return val;
    } else {
      // Zero is encoded as the single byte {0}, which is kept rather than becoming an empty array.
      if (val.length == 1) {
        return val;
      }
      byte[] noLead = new byte[val.length - 1];
      System.arraycopy(val, 1, noLead, 0, noLead.length);
      return noLead;
    }
  }

  /**
   * Writes a long (big endian) to a byte array at a specific offset.
   *
   * @param num The number to write.
   * @param b The destination byte array.
   * @param offset The location within the byte array to write
   *   eight bytes of data.
   */
  public static void writeLong(long num, byte[] b, int offset) {
    // The most significant byte goes first, and the cast keeps only the low 8 bits of each shift.
    // The array must have 8 bytes from offset.
    b[offset] = (byte) (num >> 56);
    b[offset + 1] = (byte) (num >> 48);
    b[offset + 2] = (byte) (num >> 40);
    b[offset + 3] = (byte) (num >> 32);
    b[offset + 4] = (byte) (num >> 24);
    b[offset + 5] = (byte) (num >> 16);
    b[offset + 6] = (byte) (num >> 8);
    b[offset + 7] = (byte) num;
  }

  /**
   * Concatenates the two byte arrays.
   *
   * @param a the first byte array
   * @param b the second byte array
   * @return a single byte array containing the two arrays in succession.
   */
  public static byte[] concat(byte[] a, byte[] b) {
    int al = a.length;
    int bl = b.length;
    byte[] c = new byte[al + bl];
    System.arraycopy(a, 0, c, 0, al);
    System.arraycopy(b, 0, c, al, bl);
    return c;
  }

  /**
   * Quick way to convert an array of objects to an array of their
   * String equivalents.  Don't use it if there can be null elements in
   * the input.
   *
   * @param a the input array.
   * @return an array of Strings created using the toString() method of the
   *   input array.
   */
  public static String[] toStrings(Object[] a) {
    if (a == null) {
      return null;
    }

    String[] b = new String[a.length];
    for(int i = 0; i < a.length; i++) {
      // A null element throws NullPointerException here.
      b[i] = a[i].toString();
    }

    return b;
  }
}
