/*
 * Carries the client's Diffie-Hellman public value in the client key exchange body and derives the
 * shared secret. The generating constructors create a key pair from the given group and set the
 * body length. The jsafe-only constructor is for parsing: parseBody stores the peer's value, which
 * the helper-based and private-key-based secret methods then use.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class ClientKeyExchangeDH extends KeyExchangeMessage {

	private JsafeJCE jsafe;
	
	private DhKeyAgreement dhHelper;
	private DHPublicKey peerPublicKey;
	private byte[] peerPublicValue;
	private byte[] publicValue;
	
	ClientKeyExchangeDH(JsafeJCE jsafe) {
		this.jsafe = jsafe;
	}
	
	/**
	 * Generates the key pair with a subgroup order n. The body is the public value behind a 2-byte
	 * length, so a 256-byte value gives length 258. Key generation failures are rethrown as
	 * CryptoException.
	 */
	ClientKeyExchangeDH(BigInteger modulus, BigInteger generator, BigInteger n, SecureRandom random, byte[] seed, JsafeJCE jsafe) {
		try {
			this.jsafe = jsafe;
			dhHelper = new DhKeyAgreement(this.jsafe);
			dhHelper.generateKeyPairWithSubgroup(modulus, generator, n, random, seed);
			publicValue = dhHelper.getPublicValueBytes();
			setLength(2 + publicValue.length);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Could not generate DH key pairs", e);
		}
	}
	
	/**
	 * Same as the constructor above, but without a subgroup order.
	 */
	ClientKeyExchangeDH(BigInteger modulus, BigInteger base, SecureRandom random, byte[] seed, JsafeJCE jsafe) {
		try {
			this.jsafe = jsafe;
			dhHelper = new DhKeyAgreement(this.jsafe);
			dhHelper.generateKeyPairWithParams(modulus, base, random, seed);
			publicValue = dhHelper.getPublicValueBytes();
			setLength(2 + publicValue.length);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Could not generate DH key pairs", e);
		}
	}
	
	@Override
	public void parseBody(ByteBuffer buffer) {
		readHeader(buffer);
		
		// An empty body carries no public value and leaves peerPublicValue null.
		if (getLength() > 0) {
			peerPublicValue = HandshakeIO.readVector16(buffer);
		}
		
		printDebug(true);
	}
	
	@Override
	public void writeBody(ByteBuffer buffer) {
		writeHeader(buffer);
		
		if (publicValue != null) {
			HandshakeIO.writeVector16(buffer, publicValue);
		}
	}
	
	/**
	 * Needs dhHelper, so it works only on an instance built by a generating constructor; it
	 * combines this instance's private key with the given peer key.
	 */
	public byte[] computeSecretFromPublicKey(DHPublicKey key) {
		this.peerPublicKey = key;
		return DhKeyAgreement.computeSharedSecret(dhHelper.getPrivateKey(), peerPublicKey, dhHelper.getProvider());	
	}
	
	/**
	 * Combines the given helper's key pair with the public value that parseBody read.
	 */
	public byte[] computeSecretFromHelper(DhKeyAgreement helper) {
		return helper.deriveSecret(peerPublicValue);
	}
	
	/**
	 * Rebuilds the peer key from the group values and the parsed public value, then applies the
	 * caller's private key; parseBody must run first.
	 */
	public byte[] computeSecretFromPrivateKey(BigInteger p, BigInteger g, BigInteger n, DHPrivateKey key) {
		peerPublicKey = DhKeyAgreement.buildPublicKey(g, p, n, peerPublicValue, jsafe);
		
		return DhKeyAgreement.computeSharedSecret(key, peerPublicKey, jsafe);
	}

	byte[] getPeerPublicValue() {
		return peerPublicValue;
	}
	
	@Override
	public void printDebug(boolean fromWire) {
		if (Debug.isVerbose()) {
			if (fromWire) {
				Debug.println("***READ ClientKeyExchange DH");
				Debug.println("DH Public Key", peerPublicValue, true);
			} else {
				Debug.println("***WRITE ClientKeyExchange DH");
				Debug.println("DH Public Key", publicValue, true);
			}
		}
	}
}
