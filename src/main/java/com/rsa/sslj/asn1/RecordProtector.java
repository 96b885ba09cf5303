package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * This interface abstracts the protection of SSL/TLS record data,
 * for reading and writing of records.
 */
public interface RecordProtector {
	
	/**
	 * These are the record content type values carried in the TLS record header: 20 change cipher
	 * spec, 21 alert, 22 handshake, 23 application data.
	 */
	public static final int CONTENT_CHANGE_CIPHER_SPEC = 20;

	public static final int CONTENT_ALERT = 21;

	public static final int CONTENT_HANDSHAKE = 22;

	public static final int CONTENT_APPLICATION_DATA = 23;

	/**
	 * Mask to apply to byte values read from ByteBuffers.
	 */
	public static final int BYTE_MASK = 0xff;

	/**
	 * This method performs record encryption.
	 */
	public void encrypt(ByteBuffer inputBuffer);

	/**
	 * Counterpart to encrypt, for records being read.
	 */
	public void decrypt(ByteBuffer inputBuffer);

	/**
	 * Return the number of bytes that will be added to the content on the
	 * front of the data record.
	 */
	public int getHeaderLength();

	/**
	 * Return the number of bytes that will be added to the content on the
	 * end of the data record.
	 */
	public int getTrailerLength();
}
