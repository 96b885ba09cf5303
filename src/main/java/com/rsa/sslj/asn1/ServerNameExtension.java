/*
 * Models the TLS server_name extension. The String constructor builds a complete extension with
 * one host_name entry in encodedBytes, which getData and getSize expose. read parses a received
 * extension body into names and keeps only ASCII host names. write and getEncodedSize use the
 * fixed four-byte empty server_name form rather than encodedBytes. matchesAny compares the names
 * against a caller's list.
 */
package com.rsa.sslj.asn1;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ServerNameExtension implements TlsExtension {
	private static final byte[] PADDING = new byte[] { 0, 0, 0, 0 }; // type server_name (0), length 0

	private static final String CHARSET_NAME = "UTF-8";

	private byte[] encodedBytes;

	private String[] names;

	public ServerNameExtension() {
		// Filled in by read()
	}

	public ServerNameExtension(String name) {
		if (name == null) {
			// A null name leaves encodedBytes and names null, so getSize returns -1.
			return;
		}
		// Surrounding whitespace and then one trailing dot are dropped, so "example.com. " becomes
		// "example.com".
		name = name.trim();
		if (name.endsWith(".")) {
			name = new String(name.toCharArray(), 0, name.length() - 1);
		}
		byte[] bytes;
		try {
			bytes = name.getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		int nameLen = bytes.length;
		// The buffer holds 4 bytes of extension type and length, 2 of list length, 1 of name type
		// and 2 of name length, then the name; an 11-byte name gives 20 bytes, with extension
		// length 16 and list length 14.
		ByteBuffer buf = ByteBuffer.allocate(4 + 3 + 2 + nameLen);
		buf.put((byte) 0); // extension type server_name (0), high byte
		buf.put((byte) 0); // extension type server_name (0), low byte
		LengthCodec.writeUint16(buf, nameLen + 5); // Extension length
		LengthCodec.writeUint16(buf, nameLen + 3); // Server name list length
		buf.put((byte) 0); // Name type host_name(0)
		LengthCodec.writeBytes16(buf, bytes);
		this.encodedBytes = buf.array();
		this.names = new String[] { name };
	}

	public String[] getNames() {
		return this.names;
	}

	@Override
	public ExtensionType getType() {
		return ExtensionType.SERVER_NAME;
	}

	@Override
	public void write(ByteBuffer buf) {
		buf.put(PADDING);
	}

	@Override
	public void read(byte[] buffer) {
		int size = buffer.length;
		int processed = 0;
		ByteBuffer buf = ByteBuffer.wrap(buffer);

		// The buffer is the extension body: its leading list length is read and discarded, and the
		// loop is bounded by the array size instead.
		LengthCodec.readUint16(buf);
		processed += 2;

		List<String> list = new ArrayList<String>();
		while (processed < size) {
			@SuppressWarnings("unused") byte nameType = buf.get();
			processed += 1;
			int nameLen = LengthCodec.readUint16(buf);
			processed += 2;
			byte[] name = new byte[nameLen];
			buf.get(name, 0, nameLen);
			if (isAscii(name)) { // Only ASCII host names are kept
				try {
					list.add(new String(name, CHARSET_NAME));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
			// Skipped non-ASCII names are still counted, so the total stays in step with the
			// buffer position.
			processed += nameLen;
		}
		// The running total has to end exactly on the array length; any other total raises the
		// alert.
		if (processed != size) {
			throw new AlertException(50); // decode_error
		}
		this.names = list.toArray(new String[list.size()]);
	}

	private boolean isAscii(byte[] name) {
		for (int i = 0; i < name.length; i++) {
			// A set high bit marks a byte outside 7-bit ASCII.
			if ((name[i] & 0x80) == 0x80) {
				return false;
			}
		}
		return true;
	}

	@Override
	public byte[] getData() {
		return this.encodedBytes;
	}

	public boolean matchesAny(String[] serverNames) {
		for (int i = 0; i < this.names.length; i++) {
			for (int j = 0; j < serverNames.length; j++) {
				// Case is ignored, and the first match returns true; an empty array on either side
				// gives false.
				if (this.names[i].equalsIgnoreCase(serverNames[j])) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getSize() {
		if (this.encodedBytes != null) {
			return this.encodedBytes.length;
		} else {
			// -1 marks an instance filled by read() or built from a null name, which has no
			// encoding.
			return -1;
		}
	}

	@Override
	public int getEncodedSize() {
		return PADDING.length;
	}
}
