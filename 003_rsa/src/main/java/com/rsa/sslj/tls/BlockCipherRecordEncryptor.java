/*
 * Encrypts records for a block cipher in chained mode. The MAC is computed over the plaintext,
 * then an optional explicit IV block, the data, the MAC and the padding are fed, in that order,
 * through one cipher that is initialised once, so its chaining state carries from record to
 * record. The padding makes data plus MAC a whole number of blocks, and the closing assert checks
 * that the cipher emitted exactly the expected number of bytes.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class BlockCipherRecordEncryptor
	extends RecordEncryptor
{
	static final int BLOCK_SIZE = 16;
	static final int MAX_PADDING = 256;
	/**
	 * Precomputed pads, one per length: entry i holds i+1 bytes each of value i, so getPadding
	 * never allocates.
	 */
	private static final byte[][] PADDING_TABLE = buildPaddingTable();

	private final ProtocolVersion version;
	private final MacEngine mac;
	private final ByteBuffer macBuffer;
	private final SecureRandom random;
	private final Cipher cipher;
	private final ByteBuffer ivBuffer;

	/**
	 * The IV given here is used only for this init; later records continue from the cipher's own
	 * chaining state.
	 */
	BlockCipherRecordEncryptor(ProtocolVersion version, CipherSuite2 cipherSuite, Cipher cipher, SecretKey cipherKey, byte[] ephemeralIV, SecretKey clientMacKey, boolean truncateHmac, Provider provider, SecureRandom random)
		throws GeneralSecurityException
	{
		this.version = version;

		//initialize our cipher
		this.cipher = cipher;

		this.mac = new SslMac(cipherSuite, clientMacKey, provider, this.version, truncateHmac);
		this.macBuffer = ByteBuffer.allocate(mac.getMacLength());

		this.random = random;

		this.ivBuffer = ByteBuffer.allocate(cipher.getBlockSize());

		this.cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(ephemeralIV));
	}


	int encryptDirect(int compressedContentType, ByteBuffer[] dataBuffers, int offset, int count, ByteBuffer dst)
		throws ShortBufferException
	{
		int startCount = dst.position();
		int dataCount = (int)CipherUtil.totalRemaining(dataBuffers, offset, count);
		// The header has to go into the MAC before any data, and its length counts the plaintext
		// only, without MAC or padding.
		mac.updateHeader(compressedContentType, dataCount);
		CipherUtil.updateMac(mac, dataBuffers, offset, count);

		// From TLS 1.1 on, each record starts with a block of fresh random bytes, encrypted as the
		// first block of the record.
		if (version.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
		{
			// add in a random explicit IV block
			random.nextBytes(ivBuffer.array());
			ivBuffer.rewind();
			CipherUtil.update(cipher, ivBuffer, dst);
		}

		// encrypt the data
		CipherUtil.update(cipher, dataBuffers, offset, count, dst);

		// append the mac
		macBuffer.rewind();
		// appendMac advances the position by the MAC length, so the buffer is rewound before it to
		// write from the start and after it so the written bytes can be fed to the cipher.
		mac.appendMac(macBuffer);
		macBuffer.rewind();
		CipherUtil.update(cipher, macBuffer, dst);

		// append the padding
		byte[] padBuffer = getPadding(dataCount + mac.getMacLength());
		CipherUtil.update(cipher, padBuffer, 0, padBuffer.length, dst);

		assert (dst.position() - startCount) ==
			(dataCount +
			mac.getMacLength() +
			(version.compareTo(ProtocolVersion.TLS_V1_1) >= 0 ? ivBuffer.capacity() : 0) +
			padBuffer.length);

		return dst.position() - startCount;
	}


	private byte[] getPadding(int dataLength)
	{
		int blockSize = cipher.getBlockSize();
		// The result is always between 1 and blockSize. For example, data of 100 plus a MAC of 20
		// gives 120, and 120 % 16 = 8, so the pad is 8 bytes of value 7; a length that is already
		// a multiple of 16 gets a full 16-byte block of 15s.
		int padLen = blockSize - dataLength % blockSize;
		return PADDING_TABLE[padLen - 1];
	}

	private static byte[][] buildPaddingTable()
	{
		byte[][] padding = new byte[BLOCK_SIZE][];
		for (int i = 0; i < BLOCK_SIZE; ++i)
		{
			padding[i] = makePaddingBlock(i + 1);
		}
		return padding;
	}

	private static byte[] makePaddingBlock(int padLen)
	{
		byte[] data = new byte[padLen];
		Arrays.fill(data, (byte)(padLen - 1));
		return data;
	}

}
