/*
 * Builds, signs, parses and verifies the Diffie-Hellman server key exchange body. The body holds
 * the prime, the generator and the server public value, each behind a 2-byte length, then an
 * optional signature-scheme pair and a signature. The signing constructor generates the key pair,
 * picks a Signature for the key type and protocol version, and signs the randoms plus the
 * parameters through updateSignature. The two-argument constructor is for parsing, after which
 * verifySignature rebuilds the same signed bytes to check the peer.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.PrivateKeyChecks;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

public class ServerKeyExchangeDH extends KeyExchangeBase {
	private final JsafeJCE jsafe;
	private byte[] dhModulus;
	private byte[] dhBase;
	private byte[] dhPublicKeyBytes;
	private DhKeyAgreement dhHelper;
	private byte[] signature;

	private final ProtocolVersion version;

	private Signature signer;

	private String keyAlgorithm;
	private SignatureScheme hashAlgorithm;
	


	ServerKeyExchangeDH(ProtocolVersion version, JsafeJCE jsafe) {
		this.jsafe = jsafe;
		this.version = version;
	}
	
	/**
	 * Constructor for performing key agreement.
	 */
	ServerKeyExchangeDH(SecureRandom random, byte[] preferredPrimeIdentifier, byte[] clientRandom,
			CipherSuite negotiatedCipherSuite, byte[] serverRandom, PrivateKey signingKey, SignatureScheme hashAlgo,
			JsafeJCE jsafe, ProtocolVersion version, AlgorithmParameterSpec[] initParams)
			throws GeneralSecurityException {
		this.jsafe = jsafe;
		this.version = version;
		dhHelper = new DhKeyAgreement(this.jsafe);
		// The prime and generator come from the helper, so the group depends on the prime
		// identifier and the suite rather than on values passed in directly.
		dhHelper.generateKeyPair(random, preferredPrimeIdentifier, negotiatedCipherSuite);
		
		dhBase = ByteUtil.toUnsignedBytes(dhHelper.getGenerator());
		dhModulus = ByteUtil.toUnsignedBytes(dhHelper.getPrime());
		if (dhHelper.getSubgroupOrder() != null) {
			dhPublicKeyBytes = ByteUtil.toUnsignedBytes(dhHelper.getSubgroupOrder());
		}
		
		hashAlgorithm = hashAlgo;
		
		// Without a signing key no signature is made, and the body ends after the public value.
		if (signingKey != null) {
			boolean useJSafe = false;
			keyAlgorithm = signingKey.getAlgorithm();
			// useJSafe is passed to the factory. When it is true, initParams[0] is later set as
			// the signature parameter, so initParams must then hold at least one element.
			if (keyAlgorithm.equals("DSA")) {
				useJSafe = PrivateKeyChecks.isDsaKeyInaccessible(signingKey);
				
				signer = SignatureFactory.createSignature(hashAlgorithm, this.jsafe, useJSafe);
			} else if (keyAlgorithm.equals("RSA")) {
				useJSafe = PrivateKeyChecks.isRsaKeyInaccessible(signingKey);
				// Before TLS 1.2, RSA signs without a chosen hash, over the HandshakeDigest
				// result. From TLS 1.2 the given scheme is used, and a key whose check returns
				// true is refused with alert 47.
				if (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
					signer = SignatureFactory.createSignature(this.jsafe, useJSafe);
				} else {
					if(useJSafe) {
						throw new AlertException("PKCS11 not supported fot TLSv1.2", 47);
					}
					signer = SignatureFactory.createSignature(hashAlgorithm, this.jsafe);
				}
			}
			else if (keyAlgorithm.equals("EC")) {
				signer = SignatureFactory.createEcSignature(hashAlgorithm, this.jsafe);
			}
			else {
				throw new RuntimeException("Unexpectedly, privatekey is not an DSA, RSA or ECDSA private key");
			}
			if(useJSafe){
				signer.setParameter(initParams[0]);
			}
			// initSign must come before updateSignature, and the signed bytes must be exactly
			// those a verifier reconstructs.
			signer.initSign(signingKey, random);
			updateSignature(clientRandom, serverRandom);
			signature = signer.sign();
		}
		
		int hashIdLen = 0;
		int sigLen = signature != null ? 2 + signature.length : 0;
		
		// TLS v1.2 and up contains SigAlgo information
		
		if (hashAlgorithm != null && this.version.getCode() >= ProtocolVersion.TLS_V1_2.getCode()) {
			// The two scheme bytes are counted from TLS 1.2 onward, and only when a scheme is set.
			hashIdLen = 2;
		} 
		
		// Example at TLS 1.2 with a 256-byte prime, a 1-byte generator, a 256-byte public value
		// and a 256-byte signature: 258 + 3 + 258 + 2 + 258 = 779.
		int length = 2 + dhModulus.length + 2 + dhBase.length + 2 + dhHelper.getPublicValueBytes().length + hashIdLen + sigLen;
		setLength(length);	
	}
	
	public DhKeyAgreement getDhHelper() {
		return dhHelper;
	}
	
	/**
	 * Signed content is the client random, the server random, then the prime, generator and public
	 * value, each preceded by its 2-byte big-endian length as on the wire; a 256-byte prime adds
	 * 0x01, 0x00 first. For RSA below TLS 1.2 the bytes are hashed by HandshakeDigest and only the
	 * result goes to the signer. Otherwise the signer hashes the bytes itself.
	 */
	private void updateSignature(byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
		byte[] publicKeyBlock = dhHelper.getPublicValueBytes();
		
		if (keyAlgorithm.equals("RSA") && this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
			HandshakeDigest digest = new HandshakeDigest(this.jsafe, null);
			digest.update(clientRandom);
			digest.update(serverRandom);
			digest.updateByte((byte) (dhModulus.length >> 8));
			digest.updateByte((byte) dhModulus.length);
			digest.update(dhModulus);
			digest.updateByte((byte) (dhBase.length >> 8));
			digest.updateByte((byte) dhBase.length);
			digest.update(dhBase);
			digest.updateByte((byte) (publicKeyBlock.length >> 8));
			digest.updateByte((byte) publicKeyBlock.length);
			digest.update(publicKeyBlock);
			
			signer.update(digest.finish());
		} else {
			signer.update(clientRandom);
			signer.update(serverRandom);
			signer.update((byte) (dhModulus.length >> 8));
			signer.update((byte) dhModulus.length);
			signer.update(dhModulus);
			signer.update((byte) (dhBase.length >> 8));
			signer.update((byte) dhBase.length);
			signer.update(dhBase);
			signer.update((byte) (publicKeyBlock.length >> 8));
			signer.update((byte) publicKeyBlock.length);
			signer.update(publicKeyBlock);
		}
	}
	
	/**
	 * A null key skips the check and returns true. keyAlgorithm is reset from the peer key so
	 * updateSignature takes the right branch. A signer is created only if none exists, using the
	 * scheme read by parseBody, which must have run first.
	 */
	@Override
	boolean verifySignature(PublicKey key, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
		if (key != null) {
			keyAlgorithm = key.getAlgorithm();
			if (signer == null) {
				if (keyAlgorithm.equals("RSA")) {
					if (version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
						signer = SignatureFactory.createSignature(this.jsafe, false);
					} else {
						signer = SignatureFactory.createSignature(hashAlgorithm, this.jsafe);
					}
				} else if (keyAlgorithm.equals("DSA")) {
					signer = SignatureFactory.createSignature(hashAlgorithm, this.jsafe, false);
				} else if (keyAlgorithm.equals("EC")) {
					signer = SignatureFactory.createEcSignature(hashAlgorithm, this.jsafe);
				} else {
					throw new CryptoException("Wrong algorithm in verifySignature()");
				}
			}
			signer.initVerify(key);
			updateSignature(clientRandom, serverRandom);
			
			return signer.verify(signature);
		}
		
		return true;
	}

	@Override
	public void parseBody(ByteBuffer buffer) {
		readHeader(buffer);
		dhModulus = HandshakeIO.readVector16(buffer);
		dhBase = HandshakeIO.readVector16(buffer);
		byte[] keyBytes = HandshakeIO.readVector16(buffer);
		// The group and the peer's public value are wrapped in a helper, which later supplies
		// getPublicKey.
		dhHelper = new DhKeyAgreement(new BigInteger(1, dhModulus), new BigInteger(1, dhBase), keyBytes, jsafe);
		
		int bytesRead = 2 + dhModulus.length + 2 + dhBase.length + 2 + keyBytes.length;
		// Bytes left within the declared length mean a signature follows. From TLS 1.2 it is
		// preceded by the hash id and then the signature id, since Java evaluates arguments left
		// to right.
		if (getLength() - bytesRead > 0) {
			if (version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
				hashAlgorithm = SignatureScheme.fromCode(buffer.get(), buffer.get());
			}
			signature = HandshakeIO.readVector16(buffer);
		}
		
		printDebug(true);
	}

	@Override
	public void writeBody(ByteBuffer buffer) {
		writeHeader(buffer);
		HandshakeIO.writeVector16(buffer, dhModulus);
		HandshakeIO.writeVector16(buffer, dhBase);
		HandshakeIO.writeVector16(buffer, dhHelper.getPublicValueBytes());
		
		// The scheme pair is written only together with a signature.
		if (signature != null) {
			if (version.getCode() >= ProtocolVersion.TLS_V1_2.getCode() && hashAlgorithm != null) {
				buffer.put(hashAlgorithm.getHashId());
				buffer.put(hashAlgorithm.getSigId());
			}
			HandshakeIO.writeVector16(buffer, signature);
		}
	}
	
	@Override
	PrivateKey getPrivateKey() {
		// Both key getters delegate to dhHelper, which exists only after the signing constructor
		// or parseBody.
		return dhHelper.getPrivateKey();
	}
	
	@Override
	PublicKey getPublicKey() {
		return dhHelper.getPublicKey();
	}
	
	@Override
	public void printDebug(boolean fromWire) {
		if (Debug.isVerbose()) {
			Debug.println((fromWire ? "***READ " : "***WRITE ") + "ServerKeyExchange DH");
			if (hashAlgorithm != null) {
				Debug.println("SignatureHashAlgorithm: " + hashAlgorithm.toString());
			}
			Debug.println("DH Modulus", dhModulus, true);
			Debug.println("DH Base", dhBase, true);
			Debug.println("DH Public Key", getPublicKey().getEncoded(), true);
		}
	}
}
