package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * CBC decrypter for TLS.
 */
final class CbcDecrypter extends AbstractDecrypter
{
	/**
	 * Protocol version which dictates the explicit IV and the padding checks.
	 */
	private final ProtocolVersion protocolVersion;
	/**
	 * Cipher we are using, already initialized with the correct key.
	 */
	private final Cipher cipher;
	/**
	 * TLS state for the MAC calculation.
	 */
	private final MacComputer macComputer;
	/**
	 * Dummy data used to keep the padding check and MAC work independent of
	 * the padding length.
	 */
	private static final byte[] PADDING_TABLE;

	private static final int HEADER_BYTES = 5;
	private static final int EXPLICIT_IV_BYTES = 8;
	/**
	 * Fixed number of extra bytes counted when estimating the digest block
	 * updates.
	 */
	private static final int FIXED_PREFIX_BYTES = 9;
	/**
	 * Block buffer used to discard the explicit IV.
	 */
	private final byte[] blockBuffer;

	static
	{
		PADDING_TABLE = createPaddingTable();
	}

	private static byte[] createPaddingTable()
	{
		// The entries are only scanned as filler work. No result taken from them decides a
		// record's outcome.
		byte[] paddingTable = new byte[256];

		for (int i = 0; i < paddingTable.length; i++)
			paddingTable[i] = (byte) ((i + 13) % 256);

		return paddingTable;
	}

	CbcDecrypter(
			ProtocolVersion version,
			CipherSuite cipherSuite,
			Cipher cipher,
			SecretKey bulkKey,
			byte[] initializationVector,
			SecretKey macKey,
			boolean extendedMasterSecret,
			Provider provider) throws GeneralSecurityException
	{
		protocolVersion = version;
		this.cipher = cipher;
		macComputer = new CipherState(
				cipherSuite,
				macKey,
				provider,
				version,
				extendedMasterSecret);
		// One cipher block, which receives the decrypted explicit IV that is then discarded.
		blockBuffer = new byte[this.cipher.getBlockSize()];
		ZeroizableIvSpec spec = new ZeroizableIvSpec(initializationVector);
		// The cipher is initialized once here, and afterwards only update is called, so chaining
		// state carries from one record to the next.
		this.cipher.init(Cipher.DECRYPT_MODE, bulkKey, spec);
		spec.zeroize();
	}

	@Override
	int decryptSingle(
			int contentType,
			ByteBuffer source,
			ByteBuffer destination) throws ShortBufferException
	{
		final int decryptBlockSize = cipher.getBlockSize();
		final int macLength = macComputer.getMacLength();
		final int macBlockSize = macComputer.getBlockSize();
		// This is the minimum size we require to accept this record: there
		// needs to be at least one byte of padding (which fills up the block)
		// and the digest.
		int aadSize = Math.max(decryptBlockSize, macLength + 1);
		// Example with 16-byte blocks and a 20-byte MAC: max(16, 21) = 21, or 37 with the TLS 1.1+
		// explicit IV. With the alignment check, that means at least 48 bytes.
		assert aadSize > 0;
		if (protocolVersion
				.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
			aadSize += decryptBlockSize;
		if (!source.hasRemaining() || source.remaining() < aadSize)
			throw new HandshakeAlertException(
					"Record ciphertext length is less than required minimum.",
					AlertDescription.BAD_RECORD_MAC);
		// Check that the input is block-aligned
		if (source.remaining() % decryptBlockSize != 0)
			throw new HandshakeAlertException(
					"Record ciphertext length is not a multiple of "
							+ "the block size.",
					AlertDescription.BAD_RECORD_MAC);

		// In TLS 1.1+, each record is prepended with an explicit IV
		// which we will decrypt separately into the block buffer
		if (protocolVersion
				.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
		{
			// This needs an array-backed source, which the base class arranges.
			int blockLen = cipher.update(
					source.array(),
					source.arrayOffset() + source.position(),
					decryptBlockSize,
					blockBuffer);
			assert blockLen == decryptBlockSize;
			source.position(source.position() + decryptBlockSize);
			// The minimum drops back to the plaintext requirement once the IV block is gone.
			aadSize -= decryptBlockSize;
		}

		int destPos = destination.position();
		BufferUtil.update(cipher, source, destination);
		int decryptLen = destination.position() - destPos;

		// Check that the decrypted record has the minimum length and is
		// block-aligned.
		if (decryptLen < aadSize
				|| decryptLen % decryptBlockSize != 0)
			throw new HandshakeAlertException(
					"Record plaintext length is smaller than required "
							+ "minimum.",
					AlertDescription.BAD_RECORD_MAC);
		
		// The last byte holds the padding length. The padding is checked
		// against the record when it fits, and against the dummy table
		// otherwise, so the work done does not depend on the padding length.
		int lastByte = lastByte(destination);
		boolean paddingFailed = false;
		int plaintextLen;

		// Both branches scan 255 bytes in all. For example, a padding length of 10 reads 10 record
		// bytes plus 245 table bytes.
		if (lastByte + macLength + 1 > decryptLen)
		{
			// The padding length does not fit the record, so check the
			// full-sized table
			paddingFailed |= !checkPadding(
					PADDING_TABLE,
					0,
					255);
			// A padding length that cannot fit always fails, whatever the table scan returned.
			paddingFailed = true;
		}
		else
		{
			paddingFailed |= !checkPadding(
					destination.array(),
					destination.arrayOffset()
							+ destination.position()
							- 1
							- lastByte,
					lastByte);
			// The result is discarded; this runs only so the byte count matches the other branch.
			checkPadding(
					PADDING_TABLE,
					0,
					256 - lastByte
							- 1);
		}

		// With bad padding, the MAC is still computed over everything but the trailing MAC, so the
		// failure path does the same MAC work before the alert.
		if (paddingFailed)
			plaintextLen = decryptLen - macLength;
		else
			plaintextLen = decryptLen
					- (lastByte + macLength + 1);
		
		// Compute and check the MAC
		macComputer.updateHeader(contentType, plaintextLen);
		macComputer.update(
				destination.array(),
				destination.arrayOffset() + destPos,
				plaintextLen);
		// Example with a 64-byte MAC block, 100 plaintext bytes and a padding length of 10: full =
		// 185 / 64 = 2 and real = 196 / 64 = 3, so 64 dummy bytes are digested.
		int numFullUpdates = (13
				+ plaintextLen
				+ FIXED_PREFIX_BYTES
				+ macBlockSize
				- 1)
				/ macBlockSize;
		int numRealUpdates = (13
				+ plaintextLen
				+ FIXED_PREFIX_BYTES
				+ lastByte
				+ 1
				+ macBlockSize
				- 1)
				/ macBlockSize;
		// The dummy update in finally runs even when verify throws.
		try
		{
			macComputer.verify(
					destination.array(),
					destination.arrayOffset() + destPos
							+ plaintextLen);
		}
		finally
		{
			// Digest dummy data for the blocks the padding would have
			// covered, so the MAC work does not depend on the padding length
			if (!paddingFailed && numFullUpdates != numRealUpdates)
				macComputer.update(
						PADDING_TABLE,
						0,
						Math.min(
								Math.abs(numRealUpdates - numFullUpdates)
										* macBlockSize,
								PADDING_TABLE.length));
		}
		// If padding fails, leave the exception to the last minute.
		if (paddingFailed)
			throw new HandshakeAlertException(
					"Bad padding",
					AlertDescription.BAD_RECORD_MAC);

		// Update the position so the record content only contains plaintext
		destination.position(destPos + plaintextLen);

		return plaintextLen;
	}

	private static int lastByte(ByteBuffer buffer)
	{
		// The last decrypted byte, read as 0 to 255.
		return (buffer.get(buffer.position() - 1) & 0xff);
	}

	/**
	 * Verifies that record padding is well-formed.
	 * 
	 * @param bytes
	 *        the array containing all the padding bytes
	 * @param offset
	 *        the first padding byte
	 * @param length
	 *        the number of padding bytes
	 * @return {@code true} if the padding check succeeded, {@code false}
	 *         otherwise.
	 */
	private boolean checkPadding(byte[] bytes, int offset, int length)
	{
		// Mismatches are summed without stopping early, so every byte is always read. The sum is
		// zero only when every byte equals length.
		int badPadding = 0;
		for (int i = 0; i < length; i++)
			badPadding += ((bytes[offset + i] & 0xff) ^ length);
		// The padding contents are only enforced from TLS 1.0 on
		if (protocolVersion
				.compareTo(ProtocolVersion.TLS_V1) >= 0)
			return badPadding == 0;
		else
			return true;
	}
	
	/**
	 * Zeroizes the sensitive data.
	 */
	@Override
	public void clear()
	{
		if (Debug.isVerbose())
			Debug.println("Clearing sensitive decrypter data");

		SecretWiper.wipe(macComputer);
		SecretWiper.wipe(cipher);
	}
}
