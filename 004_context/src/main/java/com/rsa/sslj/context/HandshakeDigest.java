/*
 * Runs MD5 and SHA-1, plus one optional extra digest named by the caller, side by side over the
 * same handshake bytes. digest() gives the 36-byte MD5-then-SHA-1 value when no extra algorithm
 * was given, or only the extra digest when one was. Static pad arrays filled with 0x36 and 0x5C,
 * 48 bytes for MD5 and 40 for SHA-1, are exposed for building MACs by hand. Finishing a
 * MessageDigest resets it, so each digest call starts that digest afresh.
 */
package com.rsa.sslj.context;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HandshakeDigest implements Cloneable {

	private MessageDigest md5Digest;
	private MessageDigest sha1Digest;
	/**
	 * Null unless an algorithm name was passed in; update and reset check for null before using
	 * it.
	 */
	private MessageDigest extraDigest;

    /*
	 * The following ipad/opad values used in the manual construction of MACs
     */
	static private final byte ipad = 0x36;
	static private final byte opad = 0x5C;

    /*
	 * The following ipad/opad block arrays are used in computing MACs.
     */
	public static final byte[] md5Ipad = new byte[48];
	public static final byte[] sha1Ipad = new byte[40];
	public static final byte[] md5Opad = new byte[48];
	public static final byte[] sha1Opad = new byte[40];

    /*
     * Static initilizer to set up the ipad and opad fill arrays.
     */
	static {
		Arrays.fill(md5Ipad, ipad);
		Arrays.fill(sha1Ipad, ipad);
		Arrays.fill(md5Opad, opad);
		Arrays.fill(sha1Opad, opad);
	}

	public HandshakeDigest(JsafeJCE jsafe, String extraAlg) {
		try {
			md5Digest = MessageDigest.getInstance("MD5", jsafe);
			sha1Digest = MessageDigest.getInstance("SHA1", jsafe);
			if (extraAlg != null) {
				extraDigest = MessageDigest.getInstance(extraAlg, jsafe);
			}
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm, the extra one included, becomes the unchecked CryptoException,
			// so the constructor declares no exception.
			throw new CryptoException(
					"Unable to get digest algorithm during initialization.", e);
		}
	}

	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	public void update(byte data) {
		update(new byte[] { data });
	}

	public void update(byte[] data, int offset, int length) {
		md5Digest.update(data, offset, length);
		sha1Digest.update(data, offset, length);
		if (extraDigest != null) {
			extraDigest.update(data, offset, length);
		}
	}

	public void update(ByteBuffer buff) {
		// Reads from the backing array at the current position without moving it; the buffer must
		// be array-backed, since array() throws otherwise.
		update(buff.array(), buff.arrayOffset() + buff.position(), buff
				.remaining());
	}

	/**
	 * Feeds MD5 alone, which leaves it out of step with SHA-1 and the extra digest.
	 */
	public void updateMd5(byte[] data) {
		md5Digest.update(data);
	}

	public void updateSha1(byte[] data) {
		sha1Digest.update(data);
	}

	/**
	 * Only the digests used here are finished and reset; with an extra digest present, MD5 and
	 * SHA-1 keep their accumulated state.
	 */
	byte[] digest() {
		if (extraDigest == null) {
			return combinedDigest(md5Digest, sha1Digest);
		} else {
			return digestSingle(extraDigest);
		}
	}

	static byte[] digestSingle(MessageDigest digest) {
		return digest.digest();
	}

	/*
	 * MD5 (16 bytes) followed by SHA-1 (20 bytes).
	 */
	static byte[] combinedDigest(MessageDigest md5d, MessageDigest sha1d) {
		// Bytes 0 to 15 hold MD5 and bytes 16 to 35 hold SHA-1.
		byte[] digest = new byte[36];
		try {
			md5d.digest(digest, 0, 16);
			sha1d.digest(digest, 16, 20);
		} catch (DigestException e) {
			throw new HandshakeDigestException(
					"A crypto error occurred while collecting the handshake digests: ",
					e, 80);
		}
		return digest;
	}

	/**
	 * Resets the handshake digests.
	 */
	public void reset() {
		md5Digest.reset();
		sha1Digest.reset();
		if (extraDigest != null) {
			extraDigest.reset();
		}
	}

	byte[] finishMd5() {
		return md5Digest.digest();
	}

	byte[] finishSha1() {
		return sha1Digest.digest();
	}
}
