/*
 * Provides static helpers for big-endian unsigned 16- and 24-bit integers and for byte vectors
 * with an 8-, 16- or 24-bit length prefix. They work on ByteBuffers at the current position or on
 * byte arrays at an index. Writers emit a zero length for a null vector.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

public class TlsCodec
{
  static int readUint24(ByteBuffer buf)
  {
    // Masks stop sign extension, so bytes 01 02 03 give 0x010203, which is 66051.
    int retval = buf.getShort() & 0xFFFF;
    retval <<= 8;
    retval |= buf.get() & 0xFF;
    return retval;
  }

  public static int readUint16(ByteBuffer buf)
  {
    return buf.getShort() & 0xFFFF;
  }

  public static byte[] readVector8(ByteBuffer buf)
  {
    int byteLen = buf.get() & 0xFF;
    byte[] retval = new byte[byteLen];
    buf.get(retval);
    return retval;
  }

  public static byte[] readVector16(ByteBuffer buf)
  {
    int byteLen = readUint16(buf);
    byte[] retval = new byte[byteLen];
    buf.get(retval);
    return retval;
  }

  public static byte[] readVector24(ByteBuffer buf)
  {
    int byteLen = readUint24(buf);
    byte[] retval = new byte[byteLen];
    buf.get(retval);
    return retval;
  }

  static void writeUint24(ByteBuffer buf, int value)
  {
    // Writes the high 16 bits, then the low byte; bits above 24 are lost.
    buf.putShort((short)(value >>> 8));
    buf.put((byte)value);
  }

  public static void writeUint16(ByteBuffer buf, int value)
  {
    buf.putShort((short)value);
  }

  public static void writeUint16At(ByteBuffer buf, int index, int value) {
    // Writes at an absolute index and leaves the position unchanged, so a length can be filled in
    // after the body.
    buf.putShort(index, (short)value);
  }

  public static void writeVector8(ByteBuffer buf, byte[] value) {
    if (value == null) {
      buf.put((byte)0);
    } else {
      // Writes only the low 8 bits of the length, so the length must be at most 255.
      buf.put((byte)value.length);
      buf.put(value);
    }
  }

  public static void writeVector16(ByteBuffer buf, byte[] value) {
    if (value == null) {
      buf.put((byte)0);
      buf.put((byte)0);
    } else {
      writeUint16(buf, value.length);
      buf.put(value);
    }
  }

  public static void writeVector24(ByteBuffer buf, byte[] value) {
    if (value == null) {
      writeUint24(buf, 0);
    } else {
      writeUint24(buf, value.length);
      buf.put(value);
    }
  }

  static int read24At(byte[] buf, int index) {
    int retval = (buf[index] & 0xFF) << 16;
    retval |= (buf[(index + 1)] & 0xFF) << 8;
    retval |= buf[(index + 2)] & 0xFF;
    return retval;
  }

  static int read16At(byte[] buf, int index) {
    // Masking after the shift drops the sign bits of a negative byte.
    int retval = buf[index] << 8 & 0xFF00;
    retval |= buf[(index + 1)] & 0xFF;
    return retval;
  }
}
