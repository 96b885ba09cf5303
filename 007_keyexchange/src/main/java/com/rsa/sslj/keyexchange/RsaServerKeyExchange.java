/*
 * Builds or parses the RSA ServerKeyExchange message. When sending, the long constructor generates
 * a temporary RSA key pair. It then signs both randoms plus that key's modulus and exponent with
 * the server's key. It keeps the temporary private key for later decryption. When receiving, read
 * fills the same fields from the buffer, and verifySignature rebuilds the signed bytes through the
 * same updateSignature, so both sides sign and check one identical layout.
 */
package com.rsa.sslj.keyexchange;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.BigIntegerUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.KeyUtil;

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

	/**
	 * Unsigned big-endian bytes with no sign byte, each written as a vector with a 16-bit length
	 * prefix.
	 */
	private byte[] modulus;
	private byte[] publicExponent;

	private Signature signature;
	private byte[] signatureValue;

	private JsafeJCE provider;
	private PrivateKey privateKey;

	/**
	 * Used for parsing; the fields stay null until read fills them.
	 */
	RsaServerKeyExchange(JsafeJCE provider) {
		this.provider = provider;
	}

	RsaServerKeyExchange(SecureRandom random, byte[] clientRandom,
			boolean exportable, byte[] serverRandom, PrivateKey privateKey,
			JsafeJCE provider, AlgorithmParameterSpec[] algorithmParameterSpec)
			throws GeneralSecurityException {
		this.provider = provider;

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA",
				this.provider);
		// Exportable suites get a 512-bit temporary key; otherwise the value passed is left to the
		// provider's generator.
		keyPairGenerator.initialize(exportable ? 512 : -1, random);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		// The generated key, not the signing key given as a parameter, is stored here.
		// getPrivateKey hands it back, so the handshaker later decrypts with the temporary key.
		this.privateKey = keyPair.getPrivate();

		modulus = BigIntegerUtil.toUnsignedByteArray(((RSAPublicKey) keyPair.getPublic()).getModulus());
		publicExponent = BigIntegerUtil.toUnsignedByteArray(((RSAPublicKey) keyPair
				.getPublic()).getPublicExponent());

		// the signing key (parameter), not the generated one, decides the signature scheme
		boolean isPSS = KeyUtil.isPssKey(privateKey);
		signature = SignatureFactory.createSignature(this.provider, isPSS);
		if (isPSS) {
			// Only the first element of algorithmParameterSpec is used, and only for a PSS key.
			signature.setParameter(algorithmParameterSpec[0]);
		}
		signature.initSign(privateKey, random);
		updateSignature(clientRandom, serverRandom);
		signatureValue = signature.sign();

		// The body is three 2-byte length prefixes plus the three values. For example, modulus 64,
		// exponent 3 and signature 128 bytes give 2+64+2+3+2+128 = 201.
		setLength(2 + this.modulus.length + 2 + this.publicExponent.length + 2
				+ this.signatureValue.length);
	}

	/**
	 * Sends one block to signature.update: clientRandom, serverRandom, then modulus and exponent,
	 * each after a two-byte big-endian length. For a 64-byte modulus the prefix bytes are 64 >> 8
	 * = 0 and 64. signature must already be initialised for signing or verifying.
	 */
	private void updateSignature(byte[] clientRandom, byte[] serverRandom)
			throws SignatureException {
		SignedDataBuilder signedData = new SignedDataBuilder(provider, null);
		signedData.appendBytes(clientRandom);
		signedData.appendBytes(serverRandom);
		signedData.appendByte((byte) (modulus.length >> 8));
		signedData.appendByte((byte) modulus.length);
		signedData.appendBytes(modulus);
		signedData.appendByte((byte) (publicExponent.length >> 8));
		signedData.appendByte((byte) publicExponent.length);
		signedData.appendBytes(publicExponent);
		signature.update(signedData.toByteArray());
	}

	byte[] getModulus2() {
		return this.modulus;
	}

	byte[] getPublicExponent2() {
		return this.publicExponent;
	}

	byte[] getSignatureValue() {
		return this.signatureValue;
	}

	@Override
	PublicKey buildPublicKey() {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
			return keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(
					1, modulus), new BigInteger(1, publicExponent)));
		} catch (Exception e) {
			throw new HandshakeCryptoException(e);
		}
	}

	@Override
	boolean verifySignature(PublicKey exportKey, byte[] clientRandom,
			byte[] serverRandom) throws GeneralSecurityException {

		// A parsed instance has no Signature yet, so a non-PSS one is created; an existing one is
		// switched to verify mode by initVerify.
		if (signature == null)
			signature = SignatureFactory.createSignature(provider, false);
		signature.initVerify(exportKey);
		updateSignature(clientRandom, serverRandom);
		return signature.verify(signatureValue);
	}

	/**
	 * The order must mirror write: base header, then modulus, exponent and signature.
	 */
	public void read(ByteBuffer buf) {
		readBase(buf);
		modulus = BufferUtil.readOpaque16(buf);
		publicExponent = BufferUtil.readOpaque16(buf);
		signatureValue = BufferUtil.readOpaque16(buf);
		privateKey = null;
		printDebug(true);
	}

	public void write(ByteBuffer buf) {
		writeBase(buf);
		BufferUtil.writeOpaque16(buf, modulus);
		BufferUtil.writeOpaque16(buf, publicExponent);
		BufferUtil.writeOpaque16(buf, signatureValue);
	}

	@Override
	PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	@Override
	 public void printDebug(boolean incoming){
        if (Debug.isVerbose()) {
        	Debug.println((incoming ? "***READ " : "***WRITE ") + "ServerKeyExchange RSA");
	    	Debug.println("RSA Modulus",modulus,true);
	    	Debug.println("RSA Public Exponent",publicExponent, true);
		 }
	 }

}
