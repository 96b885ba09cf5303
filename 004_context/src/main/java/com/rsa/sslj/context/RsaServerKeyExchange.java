/*
 * Server key exchange message carrying an ephemeral RSA public key, as unsigned big-endian modulus
 * and exponent bytes, and a signature over the client random, server random and those values. When
 * sending, the long constructor generates the pair, keeps the private half for getPrivateKey and
 * signs. When receiving, the one-argument constructor plus read fill the fields and
 * verifySignature checks them. The signed input first goes through a HandshakeDigest with no extra
 * algorithm, so the signer sees the 36-byte MD5 and SHA-1 value, not the raw bytes.
 */
package com.rsa.sslj.context;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPublicKeySpec;

public class RsaServerKeyExchange extends KeyExchange {

	private byte[] modulus;

	private byte[] exponent;

	/**
	 * Created for signing in the long constructor; a message built by read gets one only when
	 * verifySignature runs.
	 */
	private Signature sig;

	private byte[] signature;

	private JsafeJCE jsafe;

	private PrivateKey skey;
	
	RsaServerKeyExchange(JsafeJCE jsafe) {
		this.jsafe = jsafe;
	}

	/**
	 * Construct an RSA server key exchange message: -- generate an ephemeral
	 * RSA public key -- create the signature parameter block
	 */
	RsaServerKeyExchange(SecureRandom rand, byte[] clientRandom,
			boolean exportCipher, byte[] serverRandom, PrivateKey authKey,
			JsafeJCE jsafe, PKCS11SessionParameterSpec[] extraJSafeParams)
			throws GeneralSecurityException {
		this.jsafe = jsafe;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", jsafe);
		// Export cipher suites get a 512-bit key.
		kpg.initialize(exportCipher ? 512 : -1, rand);
		KeyPair ephemeral = kpg.generateKeyPair();

		this.skey = ephemeral.getPrivate();
		this.modulus = com.rsa.jsse.engine.util.BigIntegerUtil
				.toUnsignedBytes(((RSAPublicKey) ephemeral.getPublic()).getModulus());
		this.exponent = com.rsa.jsse.engine.util.BigIntegerUtil
				.toUnsignedBytes(((RSAPublicKey) ephemeral.getPublic())
						.getPublicExponent());

		// For a PKCS#11 key the signer is made with the true flag and given the first
		// extraJSafeParams entry, which must then exist.
		boolean rsaPSS = com.rsa.jsse.engine.util.KeyUtil
				.isPkcs11Key(authKey);
		sig = SignatureFactory.create(jsafe, rsaPSS);
		if (rsaPSS) {
			sig.setParameter((AlgorithmParameterSpec) extraJSafeParams[0]);
		}
		sig.initSign(authKey, rand);
		hashParams(clientRandom, serverRandom);
		signature = sig.sign();
		// Three 2-byte length prefixes plus the three byte strings; e.g. 64-byte modulus, 3-byte
		// exponent and 64-byte signature give 2+64+2+3+2+64 = 137.
		setEncodedSize(2 + modulus.length + 2 + exponent.length + 2
				+ signature.length);
	}

	private void hashParams(byte[] clientRandom, byte[] serverRandom)
			throws SignatureException {
		HandshakeDigest crypt = new HandshakeDigest(jsafe, null);
		crypt.update(clientRandom);
		crypt.update(serverRandom);
		// Each length goes in two bytes, high byte first; e.g. a 64-byte modulus adds 0x00 0x40.
		crypt.update((byte) (modulus.length >> 8));
		crypt.update((byte) modulus.length);
		crypt.update(modulus);
		crypt.update((byte) (exponent.length >> 8));
		crypt.update((byte) exponent.length);
		crypt.update(exponent);
		// Feeds the signer before sign or verify is called; both signing and verifying take this
		// same path, so they hash identical bytes.
		sig.update(crypt.digest());
	}

	byte[] getModulus2() {
		return modulus;
	}

	byte[] getExponent() {
		return exponent;
	}

	byte[] getSignature() {
		return signature;
	}

	@Override
	PublicKey getPublicKey() {
		try {
			// The sign argument of 1 makes the bytes a positive magnitude, so a leading high bit
			// is not taken as negative.
			return KeyFactory.getInstance("RSA", jsafe).generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, modulus),
							new BigInteger(1, exponent)));
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	@Override
	boolean verifySignature(PublicKey ephemeral, byte[] clientRandom,
			byte[] serverRandom) throws GeneralSecurityException {
		if (sig == null)
			sig = SignatureFactory.create(jsafe, false);
		sig.initVerify(ephemeral);
		hashParams(clientRandom, serverRandom);
		return sig.verify(signature);
	}

	public void read(ByteBuffer buff) {
		readHeader(buff);
		modulus = WireFormat.readBytes(buff);
		exponent = WireFormat.readBytes(buff);
		signature = WireFormat.readBytes(buff);
		// A received message never carries the private key.
		skey = null;
		debugPrint(true);
	}

	/**
	 * Writes fields in the order read expects, so a written message reads back the same.
	 */
	public void write(ByteBuffer buff) {
		writeHeader(buff);
		WireFormat.writeBytes(buff, modulus);
		WireFormat.writeBytes(buff, exponent);
		WireFormat.writeBytes(buff, signature);
	}

	@Override
	PrivateKey getPrivateKey() {
		return skey;
	}

	@Override
	public void debugPrint(boolean doRead) {
		if (Debug.verbose) {
			Debug.println((doRead ? "***READ " : "***WRITE ")
					+ "ServerKeyExchange RSA");
			Debug.println("RSA Modulus", modulus, true);
			Debug.println("RSA Public Exponent", exponent, true);
		}
	}
}
