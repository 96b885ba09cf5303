/*
 * Feeds every handshake byte into MD5, SHA-1 and, when a finished algorithm is named, a third
 * digest, all from one provider. digestHandshake then returns either the 36-byte MD5-then-SHA-1
 * pair or the third digest alone. updateMd5, updateSha1, md5Final and sha1Final each touch a
 * single digest, so after them the digests no longer cover the same bytes. The class also
 * publishes fixed inner and outer pad arrays for MAC use.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 *  Collects the handshake messages and produces the handshake digest: an
 *  MD5/SHA-1 pair, or a single extra digest when one is configured.
 */
public class HandshakeDigest
	implements Cloneable
{


	private MessageDigest md5Digest;
	private MessageDigest sha1Digest;
	/** An optional digest used instead of the default MD5/SHA-1 pair */
	private MessageDigest extraDigest;

	/**
	 * 0x36 and 0x5c are the usual inner and outer pad bytes; the arrays are sized from MacEngine
	 * constants.
	 */
	private static final byte IPAD_BYTE = 0x36;
	private static final byte OPAD_BYTE = 0x5c;
	public static final byte IPAD_48[];
	public static final byte IPAD_40[];
	public static final byte OPAD_48[];
	public static final byte OPAD_40[];

	// create the mac paddings
	static
	{
		IPAD_48 = new byte[MacEngine.MD5_PAD_LENGTH];
		Arrays.fill(IPAD_48, IPAD_BYTE);
		IPAD_40 = new byte[MacEngine.PAD_BLOCK_LIMIT << 2];
		Arrays.fill(IPAD_40, IPAD_BYTE);
		OPAD_48 = new byte[MacEngine.MD5_PAD_LENGTH];
		Arrays.fill(OPAD_48, OPAD_BYTE);
		OPAD_40 = new byte[MacEngine.PAD_BLOCK_LIMIT << 2];
		Arrays.fill(OPAD_40, OPAD_BYTE);
	}

	/**
	 * A missing algorithm is reported as an unchecked HandshakeException instead of a
	 * NoSuchAlgorithmException.
	 */
	public HandshakeDigest(JsafeJCE provider, String finishedAlgorithm)
	{
		try
		{
			md5Digest = MessageDigest.getInstance(HashAlgorithm.MD5.getName(), provider);
			sha1Digest = MessageDigest.getInstance(HashAlgorithm.SHA1.getName(), provider);
			if (finishedAlgorithm != null)
			{
				extraDigest = MessageDigest.getInstance(finishedAlgorithm, provider);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new HandshakeException("Unable to get digest algorithm " +
			  "during initialization.",
			  e);
		}
	}


	public void update(byte[] handshake)
	{
		update(handshake, 0, handshake.length);
	}


	public void update(byte b)
	{
		update(new byte[] { b });
	}


	public void update(byte[] b, int offset, int count)
	{
		md5Digest.update(b, offset, count);
		sha1Digest.update(b, offset, count);
		if (extraDigest != null)
		{
			extraDigest.update(b, offset, count);
		}
	}

	public void update(ByteBuffer bb)
	{
		// Needs an array-backed buffer. It reads the remaining bytes without moving the buffer's
		// position.
		update(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
	}

	public void updateMd5(byte[] handshake)
	{
		md5Digest.update(handshake);
	}

	public void updateSha1(byte[] handshake)
	{
		sha1Digest.update(handshake);
	}

	/** Returns the handshake digest */
	byte[] digestHandshake()
	{
		// MessageDigest.digest resets each digest it finishes, so the running state is used up and
		// a second call returns the digest of nothing.
		if (extraDigest == null)
		{
			return digestPair(md5Digest, sha1Digest);
		}
		else
		{
			return digestOne(extraDigest);
		}
	}

	/** Digest a single message digest */
	static byte[] digestOne(MessageDigest d)
	{
			return d.digest();
	}

	/** Digests an MD5 and a SHA-1 message digest into one 36-byte array */
	static byte[] digestPair(MessageDigest md5, MessageDigest sh)
	{
		// Layout: the MD5 result fills bytes 0 to 15 and SHA-1 fills bytes 16 to 35.
		byte[] digest = new byte[36];
		try
		{
			md5.digest(digest, 0, 16);
			sh.digest(digest, 16,
			                   20);
		}
		catch (DigestException e)
		{
			// 80: internal_error
			throw new AlertException("A crypto error occurred while collecting " +
			  "the handshake digests: ", e, 80);
		}
		return digest;
	}


	public void reset()
	{
		md5Digest.reset();
		sha1Digest.reset();
		if (extraDigest != null)
		{
			extraDigest.reset();
		}
	}

	/**
	 * Finishing resets only this one digest; the others keep their running state.
	 */
	byte[] md5Final()
	{
		return md5Digest.digest();
	}

	byte[] sha1Final()
	{
		return sha1Digest.digest();
	}
}
