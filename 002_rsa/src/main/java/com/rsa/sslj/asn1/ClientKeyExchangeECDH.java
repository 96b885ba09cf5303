package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

public class ClientKeyExchangeECDH extends KeyExchangeMessage {
	private byte[] publicPoint;
	private KeyPair keyPair;
	private JsafeJCE jsafe;
	
	ClientKeyExchangeECDH(JsafeJCE jsafe){
		this.jsafe = jsafe;
	}
	
	ClientKeyExchangeECDH(CurveType namedCurve, SecureRandom random, byte[] preferredNamedCurveIdentifier,
			JsafeJCE jsafe) {
		this.keyPair = EcKeyUtil.generateKeyPair(namedCurve, random, preferredNamedCurveIdentifier, jsafe);
		this.jsafe = jsafe;
		ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
		publicPoint = EcKeyUtil.encodePoint(pub);

		setLength(1 + publicPoint.length);
	}

	@Override
	public void parseBody(ByteBuffer buffer) {
		readHeader(buffer);

		if (getLength() > 0) {
			publicPoint = HandshakeIO.readVector8(buffer);
		}

		printDebug(true);
	}

	@Override
	public void writeBody(ByteBuffer buffer) {
		writeHeader(buffer);

		if (publicPoint != null) {
			HandshakeIO.writeVector8(buffer, publicPoint);
		}
	}
	
	@Override
	public void printDebug(boolean fromWire) {
        if (Debug.isVerbose()) {
            Debug.println((fromWire ? "***READ " : "***WRITE ") + "ClientKeyExchange ECDH");
            Debug.println("ECDH Public Key", publicPoint, true);
        }
    }
	

	public byte[] computeSecretFromPublicKey(PublicKey key) {
		return EcKeyUtil.deriveSharedSecret(key, keyPair.getPrivate(), jsafe);
	}
	
	public byte [] computeSecretFromKeyPair(KeyPair keyPair, CurveType namedcurve) {
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = EcKeyUtil.decodePublicKey(publicPoint, namedcurve, jsafe);
		return EcKeyUtil.deriveSharedSecret(publicKey, privateKey, jsafe);
	}
	
	public byte [] computeSecretFromPrivateKey(PrivateKey privateKey, CurveType namedcurve) {
		PublicKey publicKey = EcKeyUtil.decodePublicKey(publicPoint, namedcurve, jsafe);
		return EcKeyUtil.deriveSharedSecret(publicKey, privateKey, jsafe);
	}
}
