/*
 * Computes and checks record MACs. For each record the caller runs updateHeader, then the update
 * methods over the payload, then appendMac or finishMac when sending, or checkMac when receiving;
 * computeRecordMac does all three for a received record. Each updateHeader uses up one sequence
 * number, so both ends must process their records with one such sequence per record, in the same
 * order.
 */
package com.rsa.sslj.tls;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class SslMac
	implements MacEngine
{
	private final ProtocolVersion version;

	private final Mac mac;
	private final int macSize;
	// an array for the result to go
	private final byte[] digestBuffer;

	private long sequenceNumber;
	private final byte[] sequenceBytes = new byte[8];


	SslMac(
			CipherSuite2 cs,
			SecretKey key,
			Provider provider,
			ProtocolVersion version,
			boolean truncatedMac)
		throws GeneralSecurityException
	{
		this.version = version;

		String clientMacAlgorithm = cs.getHmacName();
		int hmacIdx = clientMacAlgorithm.indexOf("Hmac");
		// For SSL 3.0 the JCE algorithm name swaps the "Hmac" prefix, so "HmacSHA1" becomes
		// "SslMacSHA1".
		if (this.version == ProtocolVersion.SSL_V3 && hmacIdx >= 0)
		{
			clientMacAlgorithm = "SslMac" + clientMacAlgorithm.substring(hmacIdx + "Hmac".length());
		}

		mac = Mac.getInstance(clientMacAlgorithm, provider);
		mac.init(key);

		int actualLength = mac.getMacLength();
		digestBuffer = new byte[actualLength];

		// Truncation to 10 bytes applies to every version except SSL 3.0; digestBuffer still holds
		// the full-length result.
		if (truncatedMac && this.version != ProtocolVersion.SSL_V3)
		{
			macSize = 10;
		}
		else
		{
			macSize = actualLength;
		}

		sequenceNumber = 0;

		if (SslDebug.handshakeTrace)
		{
			SslDebug.log("***Created and initialized Mac");
			SslDebug.log("MacAlg: " + clientMacAlgorithm);
			SslDebug.log("Mac length used: " + macSize);
		}
	}


	// interface MacEngine
	public int getMacLength()
	{
		return macSize;
	}


	// interface MacEngine
	public void updateHeader(int compressedContentType, int intendedPayloadLength)
	{
		// The reset drops any half-built MAC. The header is then an 8-byte big-endian sequence
		// number, a 1-byte type, a 2-byte version (left out for SSL 3.0) and a 2-byte length, of
		// which only the low 16 bits are used.
		mac.reset();

		// update seq no
		ByteUtil2.writeLong(sequenceNumber++, sequenceBytes, 0);
		mac.update(sequenceBytes);

		// update content type
		mac.update((byte)compressedContentType);

		if (version != ProtocolVersion.SSL_V3)
		{
			// update protocol version
			int versionCode = version.getCode();
			mac.update((byte)(versionCode >>> 8));
			mac.update((byte)versionCode);
		}

		// update payload length
		mac.update((byte)(intendedPayloadLength >>> 8));
		mac.update((byte)intendedPayloadLength);
	}


	// interface MacEngine
	public void update(ByteBuffer payloadBuffer)
	{
		// Needs an array-backed buffer, and all remaining bytes are consumed.
		int count = payloadBuffer.remaining();
		mac.update(payloadBuffer.array(), payloadBuffer.arrayOffset() + payloadBuffer.position(), count);
		payloadBuffer.position(payloadBuffer.position() + count);
	}


	// interface MacEngine
	public void update(byte[] data, int offset, int length)
	{
		mac.update(data, offset, length);
	}


	// interface MacEngine
	public void appendMac(ByteBuffer n)
	{
		if (n.remaining() < macSize)
		{
			throw new BufferOverflowException();
		}
		finishMac(n.array(), n.arrayOffset() + n.position());
		n.position(n.position() + macSize);
	}


	// interface MacEngine
	public void finishMac(byte[] data, int offset)
	{
		byte[] digest;
		int digestOffset;

		// With a truncated MAC the full result goes to digestBuffer and its first macSize bytes
		// are copied out; otherwise doFinal writes straight into data. In both cases a short
		// destination becomes a BufferOverflowException.
		if (macSize < digestBuffer.length)
		{
			digest = digestBuffer;
			digestOffset = 0;
		}
		else
		{
			digest = data;
			digestOffset = offset;
		}

		try
		{
			mac.doFinal(digest, digestOffset);
		}
		catch (ShortBufferException e)
		{
			throw new BufferOverflowException();
		}

		if (macSize < digestBuffer.length)
		{
			// we need to copy the data
			try
			{
				System.arraycopy(digestBuffer, 0, data, offset, macSize);
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new BufferOverflowException();
			}
		}
	}


	// interface MacEngine
	public void checkMac(ByteBuffer n)
	{
		if (n.remaining() < macSize)
		{
			throw new BufferUnderflowException();
		}
		checkMacBytes(n.array(), n.arrayOffset() + n.position());
		n.position(n.position() + macSize);
	}

	// interface MacEngine
	public void checkMacBytes(byte[] data, int offset)
	{
		try
		{
			// although we just want the first n bytes, if we pass
			// an smaller temporary array we get a crypto exception
			mac.doFinal(digestBuffer, 0);
		}
		catch (ShortBufferException e)
		{
			throw new HandshakeException(e);
		}

		// Only the first macSize bytes are compared, which also covers the truncated form.
		if (!BytesUtil.regionEquals(data, offset, macSize, digestBuffer, 0, macSize))
		{
			// 20: bad_record_mac
			throw new AlertException("MAC data does not match.", 20);
		}
	}

	// interface MacEngine
	public void computeRecordMac(int compressedContentType, ByteBuffer dataWithMac)
	{
		// For example, 30 remaining bytes with a 20-byte MAC give 10 data bytes, with the received
		// MAC starting at offset 10. The buffer's position is left unchanged.
		int dataLength = dataWithMac.remaining() - macSize;
		if (dataLength < 0)
		{
			throw new AlertException("TLSCiphertext fragment smaller than MAC size.", 20);
		}

		updateHeader(compressedContentType, dataLength);
		byte[] data = dataWithMac.array();
		int offset = dataWithMac.arrayOffset() + dataWithMac.position();
		update(data, offset, dataLength);
		checkMacBytes(data, offset + dataLength);
	}
}
