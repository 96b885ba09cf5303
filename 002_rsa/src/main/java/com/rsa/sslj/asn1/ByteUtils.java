/*
 * Static helpers for raw bytes and small integers: hex encoding and decoding, a highest-set-bit
 * index for int and long, an XOR checksum, bit-mirrored copying backed by a precomputed table, and
 * classpath text loading. No mutable state is kept, and REVERSE_TABLE is filled once in the static
 * initializer before any method can read it.
 */
package com.rsa.sslj.asn1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public final class ByteUtils {

    static final int BUFFER_SIZE = 4096;

    /**
     * Entry i holds i with its eight bits mirrored, so 0x01 maps to (byte) 0x80 and 0x0F to (byte)
     * 0xF0.
     */
    static final byte[] REVERSE_TABLE = new byte[256];

    static {
        for (int index = 0; index < REVERSE_TABLE.length; ++index) {
            REVERSE_TABLE[index] = reverseBits((byte) index);
        }
    }

    private ByteUtils() {
    }


    /**
     * Each byte is sign-extended before the multiply, so a single 0xFF byte gives -31. XOR makes
     * byte order irrelevant, and null gives 0, as an empty array does.
     */
    public static int checksum(final byte[] data) {
        if (data == null) {
            return 0;
        }
        int checksum = 0;
        for (int index = 0; index < data.length; ++index) {
            checksum ^= data[index] * 31;
        }
        return checksum;
    }

    /**
     * Returns floor(log2 value), the index of the highest set bit, by halving the shift each
     * round. For 65536, the first round finds it above 0xFFFF, adds 16 and shifts value down to 1,
     * and no later round matches, giving 16. An input of 1 gives 0, and zero or negative input
     * throws.
     */
    public static int bitLength(int value) {
        if (value < 1) {
            throw new IllegalArgumentException("Parameter n is not a positive integer. (n=" + value + ')');
        }
        int bitLength = 0;
        int shift = 16;
        int unsignedValue = 0xFFFFFFFF;
        do {
            unsignedValue = unsignedValue >>> shift;
            if (value > unsignedValue) {
                bitLength += shift;
                value = value >>> shift;
            }
            shift = shift >>> 1;
        } while (shift > 0);
        return bitLength;
    }

    /**
     * Runs the same halving search over 64 bits, starting from a 32-bit shift, so 0x100000000L
     * gives 32.
     */
    public static int bitLength(long value) {
        if (value < 1) {
            throw new IllegalArgumentException("Parameter n is not a positive integer. (n=" + value + ')');
        }
        int bitLength = 0;
        int shift = 32;
        long unsignedValue = 0xFFFFFFFFFFFFFFFFL;
        do {
            unsignedValue = unsignedValue >>> shift;
            if (value > unsignedValue) {
                bitLength += shift;
                value = value >>> shift;
            }
            shift = shift >>> 1;
        } while (shift > 0);
        return bitLength;
    }

    /**
     * A negative byte gains sign bits when promoted to int, and the & 0xF after >>> 4 drops them.
     * So (byte) 0xAB gives "ab", in lowercase.
     */
    public static String toHex(final byte[] data) {
        final char[] chars = new char[data.length * 2];
        for (int index = 0; index < data.length; ++index) {
            chars[index * 2] = Character.forDigit((data[index] >>> 4) & 0xF, 16);
            chars[index * 2 + 1] = Character.forDigit(data[index] & 0xF, 16);
        }
        return new String(chars);
    }

    /**
     * The length is one opening quote, two digits per shown byte, a closing quote and H, plus
     * three dots when bytes beyond the first 50 are dropped. Three bytes give 9 characters, such
     * as '010203'H, and 60 bytes give 103 + 3 = 106.
     */
    public static String toAbbreviatedHex(final byte[] data) {
        final int maxChars = 50;
        final int usedChars = Math.min(maxChars, data.length);
        int length = 2 + usedChars * 2 + 1;
        if (usedChars < data.length) {
            length += 3;
        }
        final char[] chars = new char[length];
        chars[0] = '\'';
        for (int index = 0; index < usedChars; ++index) {
            chars[1 + index * 2] = Character.forDigit((data[index] >>> 4) & 0xF, 16);
            chars[1 + index * 2 + 1] = Character.forDigit(data[index] & 0xF, 16);
        }
        if (usedChars < data.length) {
            chars[chars.length - 5] = '.';
            chars[chars.length - 4] = '.';
            chars[chars.length - 3] = '.';
        }
        chars[chars.length - 2] = '\'';
        chars[chars.length - 1] = 'H';
        return new String(chars);
    }

    /**
     * The length is halved by integer division, so an odd trailing character is ignored. For
     * example, "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] fromHex(final String hexString) {
        final byte[] bytes = new byte[hexString.length() / 2];
        for (int index = 0; index < bytes.length; ++index) {
            bytes[index] = (byte) ((Character.digit(hexString.charAt(index * 2), 16) << 4) |
                    Character.digit(hexString.charAt(index * 2 + 1), 16));
        }
        return bytes;
    }

    public static long[] toLongArray(final int[] intArray) {
        if (intArray == null) {
            return null;
        }
        final long[] result = new long[intArray.length];
        for (int index = 0; index < result.length; ++index) {
            result[index] = intArray[index];
        }
        return result;
    }

    /**
     * Writes the tail of source backwards with each byte's bits mirrored, which bit-reverses the
     * whole run. With source length 4, sourceIndex 1 and targetIndex 0, targetIndex first becomes
     * 3; then source[1] lands in target[2] and source[3] in target[0].
     */
    public static void copyReversed(final byte[] source, int sourceIndex, final byte[] target, int targetIndex) {
        targetIndex += source.length - sourceIndex;
        while (sourceIndex < source.length) {
            target[--targetIndex] = REVERSE_TABLE[source[sourceIndex++] & 0xff];
        }
    }

    /**
     * The >>= sign-extends, but the eight rounds only ever read the original eight bits. The
     * compound <<= truncates newValue back to a byte each round.
     */
    private static byte reverseBits(byte value) {
        byte newValue = 0;
        int index = 8;
        do {
            newValue <<= 1;
            newValue |= value & 1;
            value >>= 1;
        } while (--index > 0);
        return newValue;
    }

    /**
     * Decodes with the platform default charset and stops at end of stream or at the first NUL
     * character, since read then returns -1 or 0. An IOException is rethrown unchecked by
     * readChar.
     */
    public static StringBuffer readResource(final String name) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(ByteUtils.class.getResourceAsStream(name)));
        final StringBuffer buffer = new StringBuffer();
        int currentChar;
        while ((currentChar = readChar(reader)) > 0) {
            buffer.append((char) currentChar);
        }
        return buffer;
    }

    /**
     * A null name falls back to the fixed default schema resource. Otherwise the name resolves
     * through clazz, so a name without a leading slash is looked up relative to that class's
     * package.
     */
    public static StringBuffer readResourceFrom(final String name, final Class clazz) {
        if (name == null) {
            return readResource("/com/rsa/asn1x/definitions.asn1");
        }
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(clazz.getResourceAsStream(name)));
            final StringBuffer buffer = new StringBuffer();
            int currentChar;
            while ((currentChar = reader.read()) > 0) {
                buffer.append((char) currentChar);
            }
            return buffer;
        } catch (final IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    private static int readChar(final BufferedReader reader) {
        try {
            return reader.read();
        } catch (final IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    public static byte[] toBytes(final ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public static byte[] copyRange(final byte[] source, final int offset, final int length) {
        final byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }
}
