/*
 * Builds, encodes and parses the ECDH client key exchange body and derives the shared secret from
 * it. The sending side uses the named-curve constructor, which makes an ephemeral key pair and
 * encodes its public point; writeTo then writes that point behind a one-byte length. The receiving
 * side uses the provider-only constructor and readFrom, then decodes the received point on a given
 * curve and combines it with its own private key.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

public class EcdhClientKeyExchange extends SequenceBase {
	private byte[] publicPoint;
	private KeyPair keyPair;
	private JsafeJCE jsafe;
	
	EcdhClientKeyExchange(JsafeJCE jsafe){
		this.jsafe = jsafe;
	}
	
	EcdhClientKeyExchange(NamedCurve namedCurve, SecureRandom random, JsafeJCE jsafe) {
		this.keyPair = ECKeyUtils.generateEcKeyPair(namedCurve, random, jsafe);
		this.jsafe = jsafe;
		ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
		publicPoint = ECKeyUtils.encodeEcPoint(pub);

		// One length byte precedes the point, so a 65-byte point gives a body length of 66.
		setLength(1 + publicPoint.length);
	}

	public void readFrom(ByteBuffer buffer) {
		readHeader(buffer);

		if (getLength() > 0) {
			// An empty body leaves publicPoint null.
			publicPoint = LengthCodec.readBytes8(buffer);
		}

		setConstructed(true);
	}

	public void writeTo(ByteBuffer buffer) {
		writeHeader(buffer);

		if (publicPoint != null) {
			LengthCodec.writeBytes8(buffer, publicPoint);
		}
	}
	
	@Override
	public void setConstructed(boolean fromWire) {
        if (Debug.verbose) {
            Debug.println((fromWire ? "***READ " : "***WRITE ") + "ClientKeyExchange ECDH");
            Debug.println("ECDH Public Key", publicPoint, true);
        }
    }
	

	/**
	 * Combines the peer's public key with the private key of the pair made in the named-curve
	 * constructor.
	 */
	public byte[] computeSecretFromKey(PublicKey key) {
		return ECKeyUtils.deriveEcSharedSecret(key, keyPair.getPrivate(), jsafe);
	}
	
	public byte [] computeSharedSecret(KeyPair keyPair, NamedCurve namedcurve) {
		PrivateKey privateKey = keyPair.getPrivate();
		// The received point is decoded on the caller's curve, so it must be the curve the keys
		// were made on.
		PublicKey publicKey = ECKeyUtils.decodeEcPublicKey(publicPoint, namedcurve, jsafe);
		return ECKeyUtils.deriveEcSharedSecret(publicKey, privateKey, jsafe);
	}
	
	public byte [] computeSharedSecretWithKey(PrivateKey privateKey, NamedCurve namedcurve) {
		PublicKey publicKey = ECKeyUtils.decodeEcPublicKey(publicPoint, namedcurve, jsafe);
		return ECKeyUtils.deriveEcSharedSecret(publicKey, privateKey, jsafe);
	}
}
