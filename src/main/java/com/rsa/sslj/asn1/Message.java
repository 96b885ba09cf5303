package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/*
 * SSL v3 messages are wrapped in an SSL record
 * that contains the length and content type.
 */
public interface Message {

	/**
	 * One-byte content type codes of the SSL v3 record header, 0x14 to 0x17 being 20 to 23.
	 */
	public static final int CONTENT_CHANGE_CIPHER_SPEC = 0x14;
	public static final int CONTENT_ALERT = 0x15;
	public static final int CONTENT_HANDSHAKE = 0x16;
	public static final int CONTENT_APPLICATION_DATA = 0x17;

	/**
	 * 255 matches none of the four record content types above.
	 */
	public static final int ANY_CONTENT = 255; // must fit in one byte

	/**
	 * Writes this message to the buffer, prepending the record header.
	 */
	void writeTo(ByteBuffer buffer);

	/**
	 * Reads this message from the buffer
	 * 
	 * @param buffer
	 */
	void readFrom(ByteBuffer buffer);

	/**
	 * The content type of this record. see above
	 */
	int getContentType();

	/**
	 * The length of this record (without record header) prerequisite: message fully constructed!
	 */
	int getLength();
}
