/*
 * Builds, signs, parses and verifies the elliptic curve server key exchange body, limited to named
 * curves. The body holds curve type 3, a 2-byte curve code, the public point behind a 1-byte
 * length, then an optional scheme pair and a signature. The signing constructor generates a key
 * pair on the curve, encodes its point, and signs the randoms plus the parameters through
 * initSigner and updateSignature. The two-argument constructor is for parsing, after which
 * getPublicKey decodes the point and verifySignature reconstructs the signed bytes.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.PrivateKeyChecks;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public final class ServerKeyExchangeECDH extends KeyExchangeBase {

	/**
	 * 3 is the named_curve curve type, and parseBody rejects any other type with alert 47.
	 */
	private static final byte NAMED_CURVE_TYPE = 3;
	
	private KeyPair keyPair;
	private byte[] publicPoint;
    private CurveType namedCurve;
    private Signature signer;
    private ProtocolVersion version;
    private JsafeJCE jsafe;
	private byte[] signature;
	private String keyAlgorithm;
	private SignatureScheme hashAlgorithm;

	public ServerKeyExchangeECDH(ProtocolVersion version, JsafeJCE jsafe) {
		this.jsafe = jsafe;
		this.version = version;
	}
	
	ServerKeyExchangeECDH(CurveType namedCurve, SecureRandom random, byte[] preferredNamedCurveIdentifier,
			byte[] clientRandom, byte[] serverRandom, PrivateKey signingKey, SignatureScheme hashAlgo, JsafeJCE jsafe,
			ProtocolVersion version, AlgorithmParameterSpec[] initParams) throws GeneralSecurityException {
		this.jsafe = jsafe;
		this.namedCurve = namedCurve;
		this.hashAlgorithm = hashAlgo;
		// The key pair is kept so getPrivateKey and getKeyPair can return it; a parsed instance
		// has no key pair.
		this.keyPair = EcKeyUtil.generateKeyPair(namedCurve, random, preferredNamedCurveIdentifier, jsafe);
		ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
		publicPoint = EcKeyUtil.encodePoint(pub);
		this.version = version;

		if (signingKey != null) {
			// keyAlgorithm comes from AlgorithmNames.canonicalName, and initSigner and
			// updateSignature compare it with "DSA", "RSA" and "EC".
			keyAlgorithm = AlgorithmNames.canonicalName(signingKey.getAlgorithm());
			initSigner(signingKey, initParams);
			signer.initSign(signingKey, random);
			updateSignature(clientRandom, serverRandom);
			this.signature = signer.sign();
		}
		
		int hashIdLen = 0;
		int sigLen = signature != null ? 2 + signature.length : 0;

		// TLS v1.2 and up contains SigAlgo information

		if (hashAlgorithm != null && this.version.getCode() >= ProtocolVersion.TLS_V1_2.getCode()) {
			hashIdLen = 2;
		}

		// 4 covers the curve type byte, the 2-byte curve code and the 1-byte point length. Example
		// at TLS 1.2: a 65-byte point, a 2-byte scheme and a 70-byte signature give 4 + 65 + 2 +
		// 72 = 143.
		setLength(4 + publicPoint.length + hashIdLen + sigLen);
	}

	/**
	 * Chooses the Signature by key type and version. RSA below TLS 1.2 signs a HandshakeDigest
	 * result. RSA from TLS 1.2 refuses a key whose check returns true, with alert 47. When
	 * useJSafe is set, initParams[0] becomes the signature parameter, so the array must then be
	 * non-empty.
	 */
	private void initSigner(PrivateKey signingKey, AlgorithmParameterSpec[] initParams)
			throws GeneralSecurityException {
		boolean useJSafe = false;
		if (keyAlgorithm.equals("DSA")) {
			useJSafe = PrivateKeyChecks.isDsaKeyInaccessible(signingKey);
			signer = SignatureFactory.createSignature(hashAlgorithm, jsafe, useJSafe);
		} else if (keyAlgorithm.equals("RSA")) {
			useJSafe = PrivateKeyChecks.isRsaKeyInaccessible(signingKey);
			if (version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
				signer = SignatureFactory.createSignature(jsafe, useJSafe);
			} else {
				if (useJSafe) {
					throw new AlertException("PKCS11 not supported for TLSv1.2", 47);
				}
				signer = SignatureFactory.createSignature(hashAlgorithm, jsafe);
			}
		}

		else if (keyAlgorithm.equals("EC")) {
			signer = SignatureFactory.createEcSignature(hashAlgorithm, jsafe);
		}

		else {
			throw new RuntimeException("Unexpectedly, privatekey is not an DSA, RSA or ECDSA private key");
		}
		if (useJSafe) {
			signer.setParameter(initParams[0]);
		}
	}
	
	@Override
	PrivateKey getPrivateKey() {
		if (keyPair == null) {
			return null;
		}
		return keyPair.getPrivate();
	}
	
	@Override
	PublicKey getPublicKey() {
		// A parsed instance has no key pair, so the key is decoded from the received point and
		// curve; the method returns null before anything is generated or parsed.
		if (keyPair == null) {
			if (publicPoint == null) {
				return null;
			}
			return EcKeyUtil.decodePublicKey(publicPoint, namedCurve, jsafe);
		}
		return keyPair.getPublic();
	}
	
	KeyPair getKeyPair(){
		if (keyPair == null) {
			return null;
		}
		return keyPair;
	}
	
	CurveType getNamedCurve(){
		return namedCurve;
	}

	@Override
	boolean verifySignature(PublicKey key, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
		// A null key skips the check and returns true. keyAlgorithm is reset from the peer key,
		// and an existing signer is reused.
		if (key == null) {
			return true;
		}
		keyAlgorithm = key.getAlgorithm();
		if (signer == null) {
			if (keyAlgorithm.equals("RSA")) {
				if (version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
					signer = SignatureFactory.createSignature(jsafe, false);
				} else {
					signer = SignatureFactory.createSignature(hashAlgorithm, jsafe);
				}
			} else if (keyAlgorithm.equals("DSA")) {
				signer = SignatureFactory.createSignature(hashAlgorithm, jsafe, false);
			} else if (keyAlgorithm.equals("EC")) {
				signer = SignatureFactory.createEcSignature(hashAlgorithm, jsafe);
			} else {
				throw new CryptoException("Wrong algorithm in verifySignature()");
			}
		}
		signer.initVerify(key);
		updateSignature(clientRandom, serverRandom);

		return signer.verify(signature);
	}

	@Override
	public void parseBody(ByteBuffer input) {
		readHeader(input);
		// Any curve type other than named_curve ends the handshake with alert 47.
		if (input.get() != NAMED_CURVE_TYPE) {
			throw new AlertException(47);
		}

		// The curve code is read as two bytes, so namedCurve.getCode() must write two bytes for
		// writeBody and updateSignature to match.
		namedCurve = CurveType.fromCode(HandshakeIO.readUint16(input));
		publicPoint = HandshakeIO.readVector8(input);

		int bytesRead = 4 + publicPoint.length;
		// Bytes left within the declared length mean a signature follows. From TLS 1.2 it is
		// preceded by the hash id and then the signature id.
		if ((getLength() - bytesRead) > 0) {
			if (version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
				hashAlgorithm = SignatureScheme.fromCode(input.get(), input.get());
			}
			signature = HandshakeIO.readVector16(input);
		}
	}

	@Override
	public void writeBody(ByteBuffer output) {
		writeHeader(output);
		output.put(NAMED_CURVE_TYPE);
		output.put(namedCurve.getCode());
		HandshakeIO.writeVector8(output, publicPoint);
		if (signature != null) {
			if (hashAlgorithm != null && version.getCode() >= ProtocolVersion.TLS_V1_2.getCode()) {
				output.put(hashAlgorithm.getHashId());
				output.put(hashAlgorithm.getSigId());
			}
			HandshakeIO.writeVector16(output, signature);
		}
	}
	
	/**
	 * Signed content is the client random, the server random, the curve type, the curve code, then
	 * the point with its one-byte length, the same layout writeBody produces. For RSA below TLS
	 * 1.2 the bytes go through HandshakeDigest first.
	 */
	private void updateSignature(byte[] clientRandom, byte[] serverRandom) throws SignatureException {
		if (keyAlgorithm.equals("RSA") && version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
			HandshakeDigest digest = new HandshakeDigest(this.jsafe, null);
			digest.update(clientRandom);
			digest.update(serverRandom);
			digest.updateByte(NAMED_CURVE_TYPE);
			digest.update(namedCurve.getCode());
			// The point length is cast to a single byte because the point is an 8-bit-length
			// vector on the wire.
			digest.updateByte((byte) publicPoint.length);
			digest.update(publicPoint);
			signer.update(digest.finish());
		} else {
			signer.update(clientRandom);
			signer.update(serverRandom);
			signer.update(NAMED_CURVE_TYPE);
			signer.update(namedCurve.getCode());
			signer.update((byte)publicPoint.length);
			signer.update(publicPoint);

		}
	}

	@Override
	public void printDebug(boolean fromWire) {
		if (Debug.isVerbose()) {
			Debug.println((fromWire ? "***READ " : "***WRITE ") + "ServerKeyExchange ECDH");
			if (hashAlgorithm != null) {
				Debug.println("SignatureHashAlgorithm: " + hashAlgorithm.toString());
			}
			Debug.println("ECDH NamedCurve : " + namedCurve.getName());
			Debug.println("ECDH PublicPoint", publicPoint, true);
		}
	}


}
