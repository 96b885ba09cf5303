package com.rsa.sslj.asn1;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Utility class to facilitate reading/writing data that includes length fields.
 */
public class LengthCodec {
    private static final String ASCII_NAME = "US-ASCII";

    /**
     * Big-endian, as in the ByteBuffer default order: the short gives the high 16 bits and the
     * byte the low 8. Bytes 01 02 03 read as 0x010203 = 66051.
     */
    static int readUint24(ByteBuffer data) {
        return (((int) data.getShort() & 0xFFFF) << 8) | ((int) data.get() & 0xFF);
    }

    public static int readUint16(ByteBuffer data) {
        return ((int) data.getShort()) & 0xFFFF; // bump up to int to prevent sign extension.
    }

    public static byte[] readBytes8(ByteBuffer data) {
        // The mask keeps the length in 0 to 255. A length above the bytes remaining makes the get
        // throw BufferUnderflowException.
        byte[] array = new byte[((int) data.get()) & 0xFF];
        data.get(array);
        return array;
    }

    public static byte[] readBytes16(ByteBuffer data) {
        byte[] array = new byte[(int) readUint16(data)];
        data.get(array);
        return array;
    }

    public static byte[] readBytes24(ByteBuffer data) {
        byte[] array = new byte[(int) readUint24(data)];
        data.get(array);
        return array;
    }

    static void writeUint24(ByteBuffer buf, int i) {
        if (i > Math.pow(2, 24) - 1)
            throw new AlertException("int value more than 3 bytes, " + i, 47);
        // High and middle bytes go out as a short, then the low byte, so 66051 is written as 01 02
        // 03.
        buf.putShort((short) (i >>> 8));
        buf.put((byte) i);
    }

    public static void writeUint16(ByteBuffer buf, int i) {
        if (i > 0xFFFF)
            throw new AlertException("int value greater than two bytes, " + i, 47);
        buf.putShort((short) i);
    }

    /**
     * Absolute put that writes at index and leaves the buffer position unchanged.
     */
    public static void putUint16(ByteBuffer buf, int index, int i) {
        if (i > 0xFFFF)
            throw new AlertException("int value greater than two bytes, " + i, 47);
        buf.putShort(index, (short) i);
    }

    public static void writeBytes8(ByteBuffer buf, byte[] array) {
        if (array == null) {
            // null is written as an empty array (a zero length byte)
            buf.put((byte) 0);
            return;
        }

        if (array.length > 255)
            throw new AlertException("length of array greater than 1 byte, " + array.length, 47);
        buf.put((byte) array.length);
        buf.put(array);
    }

    public static void writeBytes16(ByteBuffer buf, byte[] array) {
        if (array == null) {
            // null is written as an empty array (a two byte zero length)
            buf.put((byte) 0);
            buf.put((byte) 0);
            return;
        }
        writeUint16(buf, array.length);
        buf.put(array);
    }

    public static void writeBytes24(ByteBuffer buf, byte[] array) {
        if (array == null) {
            // null is written as an empty array (a three byte zero length)
            writeUint24(buf, 0);
            return;
        }
        writeUint24(buf, array.length);
        buf.put(array);
    }

    // ====================================
    // buffer handling methods - via array
    // ====================================

    static int readUint24(byte[] buf, int offset) {
        // Same big-endian layout as the ByteBuffer readers, with bounds checked only by the array
        // itself.
        return ((int) buf[offset] & 0xFF) << 16 | ((int) buf[offset + 1] & 0xFF) << 8
                | ((int) buf[offset + 2] & 0xFF);
    }

    static int readUint16(byte[] buf, int offset) {
        return ((int) buf[offset] & 0xFF) << 8 | ((int) buf[offset + 1] & 0xFF);
    }

    /**
     * Convenience function for consistently obtaining byte strings. Uses
     * {@code US-ASCII} specifier to avoid implementation differences.
     *
     * @param s
     *            String to return bytes for.
     * @return byte array representing string.
     */
    static byte[] asciiBytes(String s) {
        try {
            return s.getBytes(ASCII_NAME);
        }
        catch (UnsupportedEncodingException e) {
            // all JVMs must support US-ASCII
            throw new Error(e);
        }
    }
}
