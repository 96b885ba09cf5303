package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AEAD (authenticated encryption with associated data) decrypter for TLS.
 */
final class AeadDecrypter extends AbstractDecrypter
{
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
	private final byte[] implicitIv = new byte[4];
	/**
	 * Buffer for the record AAD.
	 */
	private final ByteBuffer headerBuffer = ByteBuffer
			.allocate(AeadEncrypter.HEADER_LENGTH);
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
	 * Creates an AEAD decrypter for TLS.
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
	AeadDecrypter(
			ProtocolVersion version,
			Cipher cipher,
			SecretKey key,
			byte[] implicitIv)
	{
		protocolVersion = version;
		this.cipher = cipher;
		// This instance keeps its own key object, so clear() wipes that object rather than the
		// caller's key.
		this.key = AeadEncrypter.copyKey(key);
		assert implicitIv.length == AeadEncrypter.IMPLICIT_IV_LENGTH;
		System.arraycopy(
				implicitIv,
				0,
				this.implicitIv,
				0,
				AeadEncrypter.IMPLICIT_IV_LENGTH);
		sequenceNumber = 0;
	}
	
	/**
	 * Decrypts a single buffer.
	 */
	@Override
	int decryptSingle(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination) throws GeneralSecurityException
	{
		// destPos marks where this record's plaintext starts, so the return value counts only
		// those bytes.
		int destPos = destination.position();
		// Build the nonce from the implicit IV and the explicit IV of the
		// record, then initialize the Cipher with it
		writeNonceBlock(nonceBuffer);
		// The rest of the nonce, the 8-byte explicit IV, is read from the record itself, which
		// also moves source past it.
		source.get(
				nonceBuffer.array(),
				nonceBuffer.position(),
				nonceBuffer.remaining());
		ZeroizableIvSpec spec = new ZeroizableIvSpec(nonceBuffer.array());
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		spec.zeroize();
		// Write the additional data
		int aadLength = source.remaining() - AeadEncrypter.TAG_LENGTH;
		// writeHeader advances the sequence number for every record, including one that then fails
		// to authenticate.
		writeHeader(headerBuffer, contentType, aadLength);
		headerBuffer.rewind();
		BufferUtil.update(cipher, headerBuffer, destination);
		// Decrypt the input to the output
		try
		{
			BufferUtil.doFinal(cipher, source, destination);
		}
		catch (GeneralSecurityException e)
		{
			// An authentication failure is reported as BAD_RECORD_MAC.
			throw new HandshakeAlertException(DECRYPT_ERROR_MESSAGE,
					e,
					AlertDescription.BAD_RECORD_MAC);
		}
		finally
		{
			// Cipher state is wiped whether or not decryption succeeded.
			SecretWiper.wipe(cipher);
		}

		return destination.position() - destPos;
	}

	private void writeHeader(
			ByteBuffer buffer,
			int contentType,
			int messageLength)
	{
		AeadEncrypter.writeAdditionalData(
				buffer,
				sequenceNumber++,
				contentType,
				protocolVersion,
				messageLength);
	}

	private void writeNonceBlock(ByteBuffer buffer)
	{
		AeadEncrypter.writeNonceBlock(buffer, implicitIv);
	}
	
	/**
	 * Zeroizes the sensitive data.
	 */
	@Override
	public void clear()
	{
		if (Debug.isVerbose())
			Debug.println("Clearing sensitive decrypter data");

		SecretWiper.wipe(cipher);
		SecretWiper.wipe(key);
		SecretWiper.wipe(implicitIv);
		SecretWiper.wipe(nonceBuffer.array());
	}

}
