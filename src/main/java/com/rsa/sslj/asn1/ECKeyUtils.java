/*
 * Static helpers for elliptic-curve keys used by the TLS code. Key pairs come from KeyPairCache,
 * keyed by the curve's string form. Peer public keys are rebuilt from uncompressed point bytes,
 * and local public keys are written back in that same layout. ECDH agreement turns a
 * public/private pair into the shared secret. The convert methods return ECPublicKey/ECPrivateKey
 * instances unchanged and otherwise re-create the key through an EC KeyFactory from its X.509 or
 * PKCS#8 encoding.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public final class ECKeyUtils {
	/**
	 * The constructor is private so the class cannot be instantiated; every member is static.
	 */
	private ECKeyUtils() {
	}

	public static KeyPair generateEcKeyPair(NamedCurve curve, SecureRandom random, JsafeJCE provider) {
		try {
			// The curve's toString() is the cache key, so curves with the same string share cached
			// pairs; any GeneralSecurityException becomes an unchecked CodecException.
			return KeyPairCache.getKeyPair(curve.toString(), "EC", provider, curve, random);
		} catch (GeneralSecurityException e) {
			throw new CodecException("Could not generate DH key pairs", e);
		}
	}

	public static PublicKey decodeEcPublicKey(byte[] publicBytes, NamedCurve curve, JsafeJCE provider) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
			int curveSize = curve.getCurve().getField().getFieldSize();
			// Shift binds looser than addition, so this is (bits + 7) / 8: a 256-bit field gives
			// 32 bytes and a 521-bit field gives 66.
			int coordSize = curveSize + 7 >> 3; // round up
			byte[] xbuf = new byte[coordSize];
			byte[] ybuf = new byte[coordSize];
			// publicBytes is read as one leading format byte, then X, then Y, each coordSize long;
			// for 32-byte coordinates X starts at offset 1 and Y at 33, so the array needs at
			// least 1 + 2 * coordSize bytes.
			System.arraycopy(publicBytes, 1, xbuf, 0, coordSize);
			System.arraycopy(publicBytes, coordSize + 1, ybuf, 0, coordSize);
			// Signum 1 keeps both coordinates non-negative even when their top byte has its high
			// bit set.
			ECPoint point = new ECPoint(new BigInteger(1, xbuf), new BigInteger(1, ybuf));
			return keyFactory.generatePublic(new ECPublicKeySpec(point, curve));
		} catch (GeneralSecurityException e) {
			throw new CodecException("Could not create EC public key.", e);
		}
	}

	public static byte[] encodeEcPoint(ECPublicKey publicKey) {
		ECPoint point = publicKey.getW();
		int curveSize = publicKey.getParams().getCurve().getField().getFieldSize();
		int coordSize = curveSize + 7 >> 3; // round up

		byte[] xbuf = ByteUtil.toUnsignedBytes(point.getAffineX());
		byte[] ybuf = ByteUtil.toUnsignedBytes(point.getAffineY());

		if (xbuf.length > coordSize || ybuf.length > coordSize) { // coordinate longer than the field size
			throw new AlertException(47); // illegal_parameter
		}

		// For 32-byte coordinates the result is 65 bytes: the 0x04 marker, X in bytes 1-32 and Y
		// in bytes 33-64.
		byte[] buffer = new byte[1 + (coordSize << 1)];
		buffer[0] = 0x4; // Uncompressed point specification

		// Shorter coordinates are right-aligned behind zero bytes; a 31-byte X lands at offset 2,
		// so byte 1 stays zero.
		System.arraycopy(xbuf, 0, buffer, 1 + coordSize - xbuf.length, xbuf.length);
		System.arraycopy(ybuf, 0, buffer, buffer.length - ybuf.length, ybuf.length);

		return buffer;
	}

	public static byte[] deriveEcSharedSecret(PublicKey publicKey, PrivateKey privateKey, JsafeJCE provider) {
		try {
			// Initialising with the local private key and running a single final phase with the
			// peer key is the whole two-party exchange; generateSecret returns the raw agreed
			// value.
			KeyAgreement dhGen = KeyAgreement.getInstance("ECDH", provider);
			dhGen.init(privateKey);
			dhGen.doPhase(publicKey, true);
			return dhGen.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new CodecException("Error generating secret", e);
		}
	}

	public static PublicKey convertEcPublicKey(PublicKey publicKey, KeyFactory factory) throws InvalidKeySpecException {
		// Non-EC key objects are rebuilt from getEncoded(), which relies on that method giving
		// X.509 SubjectPublicKeyInfo bytes.
		if (publicKey instanceof ECPublicKey) {
			return publicKey;
		} else {
			byte[] encoded = publicKey.getEncoded();
			KeySpec keySpec = new X509EncodedKeySpec(encoded);
			return factory.generatePublic(keySpec);
		}
	}

	public static PrivateKey convertEcPrivateKey(PrivateKey privateKey, KeyFactory factory) throws InvalidKeySpecException {
		// Same pattern as the public-key converter, using the PKCS#8 encoding.
		if (privateKey instanceof ECPrivateKey) {
			return privateKey;
		} else {
			byte[] encoded = privateKey.getEncoded();
			KeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
			return factory.generatePrivate(keySpec);
		}
	}

	/**
	 * Works like convertEcPrivateKey, but builds its own EC KeyFactory from the provider and wraps
	 * any failure in a RuntimeException.
	 */
	public static PrivateKey convertEcPrivateKeyWithProvider(PrivateKey privateKey, JsafeJCE provider) {
		if (privateKey instanceof ECPrivateKey) {
			return privateKey;
		} else {
			try {
				KeyFactory factory = KeyFactory.getInstance("EC", provider);
				byte[] encoded = privateKey.getEncoded();
				KeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
				return factory.generatePrivate(keySpec);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Public-key counterpart of convertEcPrivateKeyWithProvider, using the X.509 encoding.
	 */
	public static PublicKey convertEcPublicKeyWithProvider(PublicKey publicKey, JsafeJCE provider) {
		if (publicKey instanceof ECPublicKey) {
			return publicKey;
		} else {
			try {
				KeyFactory factory = KeyFactory.getInstance("EC", provider);
				byte[] encoded = publicKey.getEncoded();
				KeySpec keySpec = new X509EncodedKeySpec(encoded);
				return factory.generatePublic(keySpec);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
