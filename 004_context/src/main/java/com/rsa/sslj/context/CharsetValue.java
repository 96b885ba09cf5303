package com.rsa.sslj.context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CharsetValue extends TypedValue {
	private static final int REPLACEMENT_CHAR = 0xFFFD;
	
	public CharsetValue(ProtocolContext tag, String value) {
		this(tag, encodeString(tag.getKindCode(), tag.charset, value));
	}

	public CharsetValue(ProtocolContext tag, byte[] buffer, int offset, int length) {
		this(tag, ByteSlices.slice(buffer, offset, length));
	}

	public CharsetValue(ProtocolContext tag, byte[] value) {
		super(tag, value);
	}

	@Override
	Element copyFor(Tag placeName) {
		return new CharsetValue((ProtocolContext) placeName, value);
	}

	@Override
	void encodeSortedIndefinite(OutputSink out) {
		try {
			ByteOutputStream stream = new ByteOutputStream(tag.getKindCode(),
					tag.getNumber(), out);
			stream.write(value);
			stream.close();
		} catch (IOException ex) {
			throw new EncodingException(ex);
		}
	}

    public byte[] getBytes() {
        // caller gets a copy
        return (byte[]) value.clone();
    }

    public java.nio.ByteBuffer asBuffer() {
		return ByteBuffer.wrap(value);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass())
			return false;
		if (other == this)
			return true;
		CharsetValue that = (CharsetValue) other;
		return tag.getNumber() == that.getTag().getNumber()
				&& Arrays.equals(value, that.value);
	}

	@Override
	public String toQuotedString() {
		return "'" + this.toString() + "'";
	}

	@Override
	public String toString() {
		// kind code 28: four bytes per character
		if (tag.getKindCode() == 28)
			return decodeUtf32(value);
		return ((ProtocolContext) tag).charset.decode(
				ByteBuffer.wrap(value)).toString();
	}

	private static String decodeUtf32(byte[] value) {
        char[] c = new char[value.length / (Integer.SIZE / Byte.SIZE)];
		int b = 0;
		for (int p = 0; p < c.length; ++p) {
			int n = readInt(value, b);
			if (n < 0 || n >= REPLACEMENT_CHAR)
				n = REPLACEMENT_CHAR;
			c[p] = (char) n;
			b += 4;
		}
		return new String(c);
	}

	private static int readInt(byte[] value, int b) {
        return (value[b++] << 24) +
			   ((value[b++] & 0xFF) << 16) +
			   ((value[b++] & 0xFF) << 8) +
			   ((value[b++] & 0xFF));
	}

	private static byte[] encodeString(int encoding, Charset charset,
			String value) {
		if (encoding == 28)
			return encodeUtf32(value);
		try {
			byte[] key = value.getBytes(charset.name());
			return key;
		} catch (UnsupportedEncodingException ex) {
			throw new EncodingException(ex);
		}
	}

	private static byte[] encodeUtf32(String value) {
		byte[] b = new byte[value.length() * 4];
		int p = 0;
		for (int i = 0; i < value.length(); ++i) {
			int c = (int) value.charAt(i);
			b[p++] = (byte) (c >> 24);
			b[p++] = (byte) (c >> 16);
			b[p++] = (byte) (c >> 8);
			b[p++] = (byte) (c);
		}
		return b;
	}
}
