/*
 * Holds the content octets of an ASN.1 character string and converts them to and from Java strings
 * with the type's charset. When the universal tag is 28, it uses a big-endian form with four bytes
 * per character instead. The DER and BER writers emit the same bytes; the BER writer sends them
 * through an EncodingChannel.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CharStringValue extends Asn1Value {
	private static final int REPLACEMENT_CHAR = 0xFFFD;
	
	final byte[] content;

	public CharStringValue(CharStringType tag, String value) {
		this(tag, encodeString(tag.getUniversalTag(), tag.charset, value));
	}

	CharStringValue(CharStringType tag, ByteBuffer buffer) {
		this(tag, BytesUtil.toBytes(buffer));
	}

	public CharStringValue(CharStringType tag, byte[] value) {
		super(tag, value.length, true);
		// The array is kept as given, not copied; retag and asBuffer share it as well.
		this.content = value;
	}

	@Override
	Asn1Value retag(AsnType placeName) {
		return new CharStringValue((CharStringType) placeName, content);
	}

	@Override
	void writeValue(TlvWriter out) {
		writeDerContent(out);
	}

	@Override
	void writeDerContent(TlvWriter out) {
		out.primitive(type.getImplicitTag(), ByteBuffer.wrap(content));
	}

	@Override
	void writeBerContent(TlvWriter out) {
		try {
			WritableByteChannel stream = new EncodingChannel(type.getImplicitTag(),
					type.getUniversalTag(), out);
			// The channel is closed after the single write; an IOException is rethrown as a
			// CodecException.
			stream.write(ByteBuffer.wrap(content));
			stream.close();
		} catch (IOException ex) {
			throw new CodecException(ex);
		}
	}

    public byte[] getBytes() {
        // caller gets a copy
        return (byte[]) content.clone();
    }

    public java.nio.ByteBuffer asBuffer() {
		return ByteBuffer.wrap(content);
	}

	@Override
	public int hashCode() {
		// Uses only the bytes, which stays consistent with equals, since equal values have equal
		// bytes.
		return Arrays.hashCode(content);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass())
			return false;
		if (other == this)
			return true;
		CharStringValue that = (CharStringValue) other;
		return type.getImplicitTag() == that.getType().getImplicitTag()
				&& Arrays.equals(content, that.content);
	}

	public String toQuotedString() {
		return "'" + this.toString() + "'";
	}

	@Override
	public String toString() {
		// kind code 28: four bytes per character
		if (type.getUniversalTag() == 28)
			return decodeUtf32(content);
		return ((CharStringType) type).charset.decode(
				ByteBuffer.wrap(content)).toString();
	}

	private static String decodeUtf32(byte[] value) {
        // One char per four bytes; leftover bytes are ignored, so 6 bytes give 1 char.
        char[] c = new char[value.length / (Integer.SIZE / Byte.SIZE)];
		int b = 0;
		for (int p = 0; p < c.length; ++p) {
			int n = readInt(value, b);
			// Negative values and anything from 0xFFFD up become 0xFFFD. For example, bytes 00 01
			// F6 00 read as 0x1F600 and become 0xFFFD.
			if (n < 0 || n >= REPLACEMENT_CHAR)
				n = REPLACEMENT_CHAR;
			c[p] = (char) n;
			b += 4;
		}
		return new String(c);
	}

	private static int readInt(byte[] value, int b) {
        // Big-endian; the first byte needs no mask because its sign extension is shifted out past
        // bit 31.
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
			throw new CodecException(ex);
		}
	}

	private static byte[] encodeUtf32(String value) {
		byte[] b = new byte[value.length() * 4];
		int p = 0;
		for (int i = 0; i < value.length(); ++i) {
			// Each UTF-16 unit becomes four bytes, so the top two bytes are always zero; "A" gives
			// 00 00 00 41.
			int c = (int) value.charAt(i);
			b[p++] = (byte) (c >> 24);
			b[p++] = (byte) (c >> 16);
			b[p++] = (byte) (c >> 8);
			b[p++] = (byte) (c);
		}
		return b;
	}
}
