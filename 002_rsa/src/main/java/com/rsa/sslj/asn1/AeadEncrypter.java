package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvSpec;
import com.rsa.jsse.engine.util.ZeroizableSecretKey;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AEAD (authenticated encryption with associated data) encrypter for TLS.
 */
final class AeadEncrypter extends AbstractEncrypter
{
	/**
	 * Length of the implicit IV.
	 */
	static final int IMPLICIT_IV_LENGTH = 4;

	/**
	 * Additional data header length.
	 */
	static final int HEADER_LENGTH = 13;
	/**
	 * Length of the authentication tag (ICV).
	 */
	static final int TAG_LENGTH = 16;

	/**
	 * Length of a single byte value.
	 */
	private static final int SINGLE_BYTE_LENGTH = 1;
	/**
	 * Length of a sequence number.
	 */
	private static final int SEQUENCE_LENGTH = 8;
	/**
	 * Length of the explicit IV.
	 */
	private static final int EXPLICIT_IV_LENGTH = 8;
	/**
	 * Length of the implicit and the explicit IV together.
	 */
	private static final int NONCE_LENGTH = IMPLICIT_IV_LENGTH
			+ EXPLICIT_IV_LENGTH;
	/**
	 * Length of the nonce block part that precedes the explicit IV.
	 */
	private static final int LENGTH_FIELD_LENGTH = SINGLE_BYTE_LENGTH
			+ SEQUENCE_LENGTH + IMPLICIT_IV_LENGTH;
	/**
	 * Length of a nonce counter block.
	 */
	static final int NONCE_BUFFER_LENGTH = NONCE_LENGTH + SINGLE_BYTE_LENGTH
			+ SEQUENCE_LENGTH;

	/**
	 * Protocol version written into the additional data.
	 */
	private final ProtocolVersion protocolVersion;
	/**
	 * Cipher we are using.
	 */
	private final Cipher cipher;
	/**
	 * Key we are using.
	 */
	private final SecretKey key;
	/**
	 * Implicit initialization vector.
	 */
	private final byte[] implicitIv = new byte[IMPLICIT_IV_LENGTH];
	/**
	 * Buffer for the record AAD.
	 */
	private final ByteBuffer headerBuffer = ByteBuffer.allocate(HEADER_LENGTH);
	/**
	 * Storage for the nonce, which is a concatenation of the implicit IV and
	 * the explicit IV.
	 */
	private final ByteBuffer nonceBuffer = ByteBuffer
			.allocate(AeadEncrypter.NONCE_BUFFER_LENGTH);
	/**
	 * Sequence number for the next record.
	 */
	private long sequenceNumber;

	/**
	 * Creates an AEAD encrypter for TLS.
	 * 
	 * @param version
	 *        the protocol version for the suite
	 * @param cipher
	 *        the suite cipher
	 * @param key
	 *        the encryption key
	 * @param implicitIv
	 *        the initial portion of the initialization vector (IV)
	 */
	AeadEncrypter(
			ProtocolVersion version,
			Cipher cipher,
			SecretKey key,
			byte[] implicitIv)
	{
		protocolVersion = version;
		this.cipher = cipher;
		this.key = copyKey(key);
		assert implicitIv.length == IMPLICIT_IV_LENGTH;
		System.arraycopy(
				implicitIv,
				0,
				this.implicitIv,
				0,
				IMPLICIT_IV_LENGTH);
		// Every instance gets a new id from a shared counter, and only the id's low 8 bits reach
		// the nonce.
		instanceId = nextInstanceId();
		sequenceNumber = 0;
	}

	/**
	 * Encrypts a possibly scattered array of buffers.
	 */
	@Override
	int encryptArray(
			int applicationDataProtocolCode,
			ByteBuffer[] src,
			int offset,
			int length,
			ByteBuffer dest) throws GeneralSecurityException
	{
		int destPos = dest.position();
		long sequence;

		// The sequence number advances before any cipher work, so a failed call still uses up its
		// number.
		sequence = sequenceNumber++;
		
		// Build the nonce block, whose explicit IV is derived from the
		// sequence number
		writeNonce(nonceBuffer, sequence);

		// Initialize the Cipher with our newly generated IV
		ZeroizableIvSpec spec = new ZeroizableIvSpec(nonceBuffer.array());
		// The whole 21-byte nonce buffer (4 + 8 + 1 + 8) forms the IV spec.
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		spec.zeroize();
		
		// Only the explicit IV part of the nonce block goes into the record
		nonceBuffer.position(LENGTH_FIELD_LENGTH);
		// From position 13, only the 8 explicit IV bytes remain. They go into the record, and the
		// decrypter reads them back to rebuild the same nonce.
		dest.put(nonceBuffer);

		// Prepare the additional data and pass it through the cipher
		int messageLength = (int) BufferUtil.totalRemaining(src, offset, length);
		// The additional data carries the total plaintext length across all the source buffers.
		writeHeader(
				headerBuffer,
				sequence,
				applicationDataProtocolCode,
				messageLength);
		headerBuffer.rewind();
		BufferUtil.update(cipher, headerBuffer, dest);
		
		// Encrypt the input to the output
		BufferUtil.update(cipher, src, offset, length, dest);
		
		// Finalize cipher operation and write the authentication tag.
		BufferUtil.finish(cipher, dest);
		SecretWiper.wipe(cipher);

		// The count includes the explicit IV and everything the cipher wrote. For example, with
		// 100 plaintext bytes it is 8 + 100 + 16 = 124 if the cipher adds only the tag.
		return dest.position() - destPos;
	}

	private void writeHeader(
			ByteBuffer buffer,
			long sequence,
			int contentType,
			int messageLength)
	{
		writeAdditionalData(
				buffer,
				sequence,
				contentType,
				protocolVersion,
				messageLength);
	}

	private void writeNonce(ByteBuffer buffer, long sequence)
	{
		writeNonceBlock(buffer, implicitIv);
		int position = buffer.position();
		// The explicit IV is sequence + 1, for example 1 for the first record, and its first byte
		// is then replaced by the low byte of instanceId.
		buffer.putLong(sequence + 1);
		buffer.put(position, (byte) instanceId);
	}

	static void writeAdditionalData(
			ByteBuffer buffer,
			long sequence,
			int contentType,
			ProtocolVersion protocolVersion,
			int messageLength)
	{
		// The 13 bytes always start at offset 0: an 8-byte sequence, 1 type byte, a 2-byte version
		// and a 2-byte length. Version and length are cut to 16 bits.
		buffer.rewind();
		buffer.putLong(sequence);
		buffer.put((byte) contentType);
		buffer.putShort((short) protocolVersion.getCode());
		buffer.putShort((short) messageLength);
	}

	static void writeNonceBlock(ByteBuffer buffer, byte[] implicitIv)
	{
		// This fills the first 13 bytes (1 + 8 + 4) and leaves the position at 13, where the
		// explicit IV goes.
		buffer.rewind();
		// Fixed prefix of the nonce block, followed by the implicit IV
		buffer.put((byte) TAG_LENGTH);
		buffer.putLong(LENGTH_FIELD_LENGTH);
		buffer.put(implicitIv);
	}

	private static int instanceCount = 0;
	/**
	 * Synchronized so that constructors running at the same time get distinct ids.
	 */
	private static synchronized int nextInstanceId()
	{
		return ++instanceCount;
	}

	private final int instanceId;

	static SecretKey copyKey(SecretKey key)
	{
		byte[] encodedKey = key.getEncoded();
		ZeroizableSecretKey copy = new ZeroizableSecretKey(
				encodedKey,
				key.getAlgorithm());
		// The encoded bytes from getEncoded are wiped once the copy is built.
		SecretWiper.wipe(encodedKey);
		
		return copy;
	}
	
	/**
	 * Zeroizes the sensitive data.
	 */
	@Override
	public void clear()
	{
		if (Debug.isVerbose())
			Debug.println("Clearing sensitive encrypter data");

		SecretWiper.wipe(cipher);
		SecretWiper.wipe(key);
		SecretWiper.wipe(implicitIv);
		SecretWiper.wipe(nonceBuffer.array());
	}
}
