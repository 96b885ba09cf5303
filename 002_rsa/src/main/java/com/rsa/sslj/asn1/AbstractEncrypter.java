/*
 * Shared encryption path for TLS record encrypters. The public encrypt methods check their
 * arguments, log plaintext and ciphertext when debugging is on, and turn a
 * GeneralSecurityException into an INTERNAL_ERROR alert. The buffer-array form first trims the
 * sources to one record of plaintextLength bytes and restores the trimmed limit afterwards.
 * encryptDispatch and encryptCopied then either encrypt array-backed buffers directly or go
 * through scratch buffers. Every path ends in encryptArray, which subclasses override.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Base implementation for encrypter subclasses.
 */
abstract class AbstractEncrypter implements Encrypter
{
	static final String ENCRYPT_ERROR_MESSAGE = "Could not encrypt the TLS record plaintext";
	
	/**
	 * Maximum plaintext length.
	 */
	private int plaintextLimit = 16384;
	/**
	 * Input scratch buffer.
	 */
	private final ByteBuffer ciphertextBuffer = ByteBuffer.allocate(plaintextLimit);
	/**
	 * Output scratch buffer.
	 */
	private final ByteBuffer outputBuffer = ByteBuffer.allocate(16704);
	/**
	 * Single output buffer wrapped as buffer array.
	 */
	private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

	/**
	 * Sets the limit of each record.
	 */
	@Override
	public void setPlaintextLimit(int limit)
	{
		plaintextLimit = limit;
	}

	/**
	 * Returns the record limit.
	 * 
	 * @return the maximum plaintext size
	 */
	final int getPlaintextLimit()
	{
		return plaintextLimit;
	}

	@Override
	public final int encrypt(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination)
	{
		if (source == null || destination == null)
			throw new IllegalArgumentException();

		assert source.remaining() <= getPlaintextLimit();
		assert destination.remaining() >= outputBuffer.capacity();

		if (Debug.isPlainText())
		{
			byte[] plaintextData = new byte[source.remaining()];
			source.slice().get(plaintextData);
			Debug.println(
					"***ENCRYPT: Plaintext (" + plaintextData.length + ")",
					plaintextData,
					true);
		}

		ByteBuffer ciphertext = null;
		if (Debug.isPacket())
			ciphertext = destination.duplicate();

		int encrypted;

		try
		{
			// encryptSingle puts the source in the one-slot array and calls encryptArray, so this
			// form skips trimming and dispatch.
			encrypted = encryptSingle(contentType, source, destination);
		}
		catch (GeneralSecurityException e)
		{
			throw new HandshakeAlertException(
					e,
					AlertDescription.INTERNAL_ERROR);
		}

		if (Debug.isPacket())
		{
			ciphertext.limit(destination.position());
			byte[] ciphertextData = new byte[ciphertext.remaining()];
			ciphertext.get(ciphertextData);
			Debug.println(
					"***ENCRYPT: Ciphertext (" + ciphertextData.length + ")",
					ciphertextData,
					true);
		}

		return encrypted;
	}

	int encryptSingle(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination) throws GeneralSecurityException
	{
		singleBufferArray[0] = source;
		return encryptArray(contentType, singleBufferArray, 0, 1, destination);
	}

	@Override
	public final int encrypt(
			int contentType,
			ByteBuffer[] source,
			int offset,
			int length,
			ByteBuffer destination)
	{
		if (source == null
				|| length <= 0
				|| offset < 0
				|| length > source.length - offset
				|| destination == null)
			throw new IllegalArgumentException();

		assert destination.remaining() >= outputBuffer.capacity();

		// Unlike decryption, one empty buffer is allowed to remain, so an all-empty range is
		// passed on with length 1 rather than rejected.
		while (length > 1 && !source[offset].hasRemaining())
		{
			offset++;
			length--;
		}
		while (length > 1 && !source[offset + length - 1].hasRemaining())
		{
			length--;
		}

		// Holds the plaintext size of one record as returned by plaintextLength, which by default
		// is getPlaintextLimit().
		int ciphertextLength = plaintextLength(source, offset, length);

		// Cut the source buffers down to one record, remembering the
		// original limit of the last buffer
		long consumed = 0;
		int limit = -1;
		// Example with a limit of 16384 and two 10000-byte buffers. After the first, consumed is
		// 10000, so the loop continues. After the second it is 20000, so that buffer's limit is
		// saved and lowered by 3616, leaving 6384 bytes, and length becomes 2. If the sources
		// total less, nothing is cut.
		for (int i = 0; i < length; i++)
		{
			ByteBuffer s = source[offset + i];
			consumed += s.remaining();
			if (consumed < ciphertextLength)
				continue;
			else if (consumed > ciphertextLength)
			{
				limit = s.limit();
				s.limit(s.limit() - (int) (consumed - ciphertextLength));
			}
			length = i + 1;
			break;
		}

		ByteBuffer ciphertext = null;
		if (Debug.isPacket())
			ciphertext = destination.duplicate();

		int encrypted;

		try
		{
			if (Debug.isPlainText())
			{
				ByteBuffer[] plaintext = new ByteBuffer[length];
				for (int i = 0; i < length; i++)
					plaintext[i] = source[offset + i].slice();
				byte[] plaintextData = new byte[(int) BufferUtil
						.totalRemaining(plaintext, 0, plaintext.length)];
				BufferUtil.gather(
						plaintext,
						0,
						length,
						ByteBuffer.wrap(plaintextData));
				Debug.println(
						"***ENCRYPT: Plaintext ("
								+ plaintextData.length + ")",
						plaintextData,
						true);
			}

			encrypted = encryptDispatch(
					contentType,
					source,
					offset,
					length,
					destination);
		}
		catch (GeneralSecurityException e)
		{
			throw new HandshakeAlertException(
					e,
					AlertDescription.INTERNAL_ERROR);
		}
		finally
		{
			// Runs on failure too, so the caller's last buffer gets back its full limit. The bytes
			// past the cut stay unconsumed for the next record.
			if (limit >= 0)
				source[offset + length - 1].limit(limit);
		}

		if (ciphertext != null)
		{
			ciphertext.limit(destination.position());
			byte[] ciphertextData = new byte[encrypted];
			ciphertext.get(ciphertextData);
			Debug.println(
					"***ENCRYPT: Ciphertext (" + ciphertextData.length + ")",
					ciphertextData,
					true);
		}

		return encrypted;
	}

	/**
	 * By default every record takes the configured limit. The method is not final, so a subclass
	 * can size records from the buffers instead.
	 */
	int plaintextLength(ByteBuffer[] buffers, int offset, int length)
	{
		return getPlaintextLimit();
	}

	int encryptDispatch(
			int contentType,
			ByteBuffer[] source,
			int offset,
			int length,
			ByteBuffer destination) throws GeneralSecurityException
	{
		if (BufferUtil.hasArrays(source, offset, length)
				&& destination.hasArray())
		{
			return encryptArray(
					contentType,
					source,
					offset,
					length,
					destination);
		}
		else
		{
			return encryptCopied(
					contentType,
					source,
					offset,
					length,
					destination);
		}
	}

	int encryptArray(
			int contentType,
			ByteBuffer[] source,
			int offset,
			int length,
			ByteBuffer destination) throws GeneralSecurityException
	{
		// A single source, or a first source holding a whole record, is encrypted on its own.
		// Otherwise the sources are gathered first.
		if (length == 1 || source[offset].remaining() == getPlaintextLimit())
		{
			return encryptSingle(
					contentType,
					source[offset],
					destination);
		}
		else
		{
			return encryptCopied(
					contentType,
					source,
					offset,
					length,
					destination);
		}
	}

	private int encryptCopied(
			int contentType,
			ByteBuffer[] source,
			int offset,
			int length,
			ByteBuffer destination) throws GeneralSecurityException
	{
		ByteBuffer input;
		int encrypted;

		// The same test as in encryptArray, plus array backing, decides whether the first source
		// is used without copying.
		if ((length == 1 || source[offset].remaining() == getPlaintextLimit())
				&& BufferUtil.hasArrays(source, offset, length))
		{
			input = source[offset];
		}
		else
		{
			input = ciphertextBuffer;
			// Setting the limit and then rewinding lets the buffer take at most one record. The
			// flip after gathering leaves exactly the gathered bytes.
			input.limit(getPlaintextLimit());
			input.rewind();
			BufferUtil.gather(source, offset, length, input);
			input.flip();
		}

		if (destination.hasArray())
		{
			encrypted = encryptSingle(
					contentType,
					input,
					destination);
		}
		else
		{
			// A destination without a backing array gets the ciphertext through outputBuffer,
			// whose 16704-byte capacity bounds one record's output.
			outputBuffer.clear();
			encrypted = encryptSingle(
					contentType,
					input,
					outputBuffer);
			outputBuffer.flip();
			destination.put(outputBuffer);
		}

		return encrypted;
	}

}
