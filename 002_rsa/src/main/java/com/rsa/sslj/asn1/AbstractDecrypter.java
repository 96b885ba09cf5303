/*
 * Shared decryption path for TLS record decrypters. The public decrypt methods check their
 * arguments, log ciphertext and plaintext when debugging is on, and turn a
 * GeneralSecurityException into an INTERNAL_ERROR alert. Work then flows through decryptArrays,
 * decryptScattered and decryptCopied, which choose between decrypting straight into an
 * array-backed destination and staging bytes through the scratch buffers. The shown subclasses
 * override decryptSingle to do the cipher work. The scratch buffers and the one-slot buffer array
 * are instance state that every call reuses.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Base implementation for decrypter subclasses.
 */
abstract class AbstractDecrypter implements Decrypter
{
	static final String DECRYPT_ERROR_MESSAGE = "Could not decrypt the TLS record ciphertext";

	/**
	 * Buffer size for scratch buffers.
	 * 
	 * <p>
	 * Determines the maximum size of ciphertexts which can be decrypted without
	 * allocating a new buffer.
	 */
	private int bufferSize = 16704;
	/**
	 * Input scratch buffer.
	 */
	private ByteBuffer inputScratch = ByteBuffer.allocate(bufferSize);
	/**
	 * Output scratch buffer.
	 */
	private ByteBuffer outputScratch = ByteBuffer.allocate(bufferSize);
	/**
	 * Single output buffer wrapped as buffer array.
	 */
	private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

	@Override
	public void ensureCapacity(int maxPlaintextLength)
	{
		// A plaintext limit of 16384 gives 16704, the default size, so nothing is reallocated. A
		// limit of 17000 gives 17320, so both scratch buffers are replaced with larger ones.
		int requiredCapacity = maxPlaintextLength + 320;
		// Buffers only grow. A smaller request keeps the current ones.
		if (requiredCapacity > bufferSize)
		{
			bufferSize = requiredCapacity;
			inputScratch = ByteBuffer.allocate(requiredCapacity);
			outputScratch = ByteBuffer.allocate(requiredCapacity);
		}
	}

	@Override
	public final int decrypt(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination)
	{
		if (source == null || destination == null)
			throw new IllegalArgumentException();

		assert source.remaining() <= 16704;
		assert destination.remaining() >= 16704;

		if (Debug.isPacket())
		{
			byte[] sourceData = new byte[source.remaining()];
			// Reading through a slice leaves the source position untouched for the decryption that
			// follows.
			source.slice().get(sourceData);
			Debug.println(
					"***DECRYPT: Ciphertext (" + sourceData.length + ")",
					sourceData,
					true);
		}

		ByteBuffer plaintext = null;
		// The duplicate shares content but keeps its own position, which marks where the plaintext
		// starts. After decryption its limit is set to the destination's new position, so it
		// covers exactly the bytes written.
		if (Debug.isPlainText())
			plaintext = destination.duplicate();

		int decrypted;

		try
		{
			// The shared one-slot array lets the single-buffer call reuse the array-based path
			// without allocating.
			singleBufferArray[0] = destination;
			decrypted = decryptArrays(
					contentType,
					source,
					singleBufferArray,
					0,
					1);
		}
		catch (GeneralSecurityException e)
		{
			throw new HandshakeAlertException(
					e,
					AlertDescription.INTERNAL_ERROR);
		}

		if (Debug.isPlainText())
		{
			plaintext.limit(destination.position());
			byte[] plaintextData = new byte[plaintext.remaining()];
			plaintext.get(plaintextData);
			Debug.println(
					"***DECRYPT: Plaintext (" + plaintextData.length + ")",
					plaintextData,
					true);
		}

		return decrypted;
	}

	int decryptSingle(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination) throws GeneralSecurityException
	{
		singleBufferArray[0] = destination;
		return decryptScattered(
				contentType,
				source,
				singleBufferArray,
				0,
				1);
	}

	@Override
	public final int decrypt(
			int contentType,
			ByteBuffer source,
			ByteBuffer[] destinations,
			int offset,
			int length)
	{
		if (source == null
				|| destinations == null
				|| length <= 0
				|| offset < 0
				|| length > destinations.length - offset)
			throw new IllegalArgumentException();

		assert source.remaining() <= 16704;

		// Skip empty destination buffers at both ends
		while (length > 0 && !destinations[offset].hasRemaining())
		{
			offset++;
			length--;
		}
		// Reached only when no destination in the range has room left.
		if (length == 0)
			throw new IllegalArgumentException(
					"destination buffer has no remaining bytes.");
		// The first remaining buffer is known to have room, so this loop stops at length 1.
		while (length > 1 && !destinations[offset + length - 1].hasRemaining())
		{
			length--;
		}

		assert BufferUtil.totalRemaining(destinations, offset, length) >= 16704;

		if (Debug.isPacket())
		{
			byte[] sourceData = new byte[source.remaining()];
			source.slice().get(sourceData);
			Debug.println(
					"***DECRYPT: Ciphertext (" + sourceData.length + ")",
					sourceData,
					true);
		}

		ByteBuffer[] plaintext = null;
		if (Debug.isPlainText())
		{
			// The duplicates are indexed from zero, so plaintext[i] tracks destinations[offset +
			// i] and remembers its starting position.
			plaintext = new ByteBuffer[length];
			for (int i = 0; i < length; i++)
				plaintext[i] = destinations[i + offset].duplicate();
		}

		int decrypted;

		try
		{
			decrypted = decryptArrays(
					contentType,
					source,
					destinations,
					offset,
					length);
		}
		catch (GeneralSecurityException e)
		{
			throw new HandshakeAlertException(
					e,
					AlertDescription.INTERNAL_ERROR);
		}

		if (Debug.isPlainText())
		{
			for (int i = 0; i < length; i++)
				plaintext[i].limit(destinations[i + offset].position());
			byte[] plaintextData = new byte[decrypted];
			BufferUtil.gather(
					plaintext,
					0,
					length,
					ByteBuffer.wrap(plaintextData));
			Debug.println(
					"***DECRYPT: Plaintext (" + plaintextData.length + ")",
					plaintextData,
					true);
		}

		return decrypted;
	}

	int decryptArrays(
			int contentType,
			ByteBuffer source,
			ByteBuffer[] destinations,
			int offset,
			int length) throws GeneralSecurityException
	{
		// Array-backed buffers are decrypted without copying. Any buffer without a backing array
		// forces the copying path.
		if (source.hasArray()
				&& BufferUtil.hasArrays(destinations, offset, length))
		{
			return decryptScattered(
					contentType,
					source,
					destinations,
					offset,
					length);
		}
		else
		{
			return decryptCopied(
					contentType,
					source,
					destinations,
					offset,
					length);
		}
	}

	int decryptScattered(
			int contentType,
			ByteBuffer source,
			ByteBuffer[] destinations,
			int offset,
			int length) throws GeneralSecurityException
	{
		// With one destination, or a first destination that has room for 16704 bytes, the output
		// goes into that buffer alone. Otherwise the output would have to be split across buffers,
		// so it goes through decryptCopied.
		if (length == 1 || destinations[offset].remaining() >= 16704)
		{
			return decryptSingle(
					contentType,
					source,
					destinations[offset]);
		}
		else
		{
			return decryptCopied(
					contentType,
					source,
					destinations,
					offset,
					length);
		}
	}

	private int decryptCopied(
			int contentType,
			ByteBuffer source,
			ByteBuffer[] destinations,
			int offset,
			int length) throws GeneralSecurityException
	{
		ByteBuffer input;
		int decrypted;

		// A source without a backing array is first copied into inputScratch, which must be at
		// least as large as the ciphertext.
		if (source.hasArray())
		{
			input = source;
		}
		else
		{
			input = inputScratch;
			// Clear, put and flip leave the scratch buffer holding exactly the source bytes and
			// consume the source.
			input.clear();
			input.put(source);
			input.flip();
		}

		if ((length == 1 || destinations[offset].remaining() >= 16704)
				&& BufferUtil.hasArrays(destinations, offset, length))
		{
			decrypted = decryptSingle(
					contentType,
					input,
					destinations[offset]);
		}
		else
		{
			// The record is decrypted into the scratch buffer, which is then flipped and scattered
			// over the destinations in order.
			outputScratch.clear();
			decrypted = decryptSingle(
					contentType,
					input,
					outputScratch);
			outputScratch.flip();
			BufferUtil.scatter(outputScratch, destinations, offset, length);
		}

		return decrypted;
	}
}
