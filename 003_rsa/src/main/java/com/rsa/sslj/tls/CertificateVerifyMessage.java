/*
 * Builds, parses and checks the TLS CertificateVerify handshake message, type 15. The signing
 * constructor picks a Signature by key algorithm and protocol version, feeds it through
 * updateSignatureHash and stores the result. verifySignature picks the matching Signature for the
 * peer's public key and runs the same input through it, so both sides need the same version,
 * handshake hashes and, for SSLv3, master secret. read and write carry an explicit hash/signature
 * code pair only from TLS 1.2 on, followed by the signature as a vector with a 16-bit length.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class CertificateVerifyMessage extends HandshakeMessage
{
	/**
	 * Hash/signature pair: set from the constructor argument when signing, or parsed by read for
	 * TLS 1.2 and later; null for a message parsed at an earlier version.
	 */
	private CipherSuite3 signatureHashAlgorithm;
	/**
	 * Encoded digital signature.
	 */
	private byte[] signature;
	/**
	 * Decides both the wire layout and the hashing scheme; every method compares against it, so it
	 * must come from a constructor before any other call.
	 */
	private ProtocolVersion protocolVersion;
	
	/**
	 * Receiving-side constructor; the signature and hash pair stay unset until read fills them.
	 */
	CertificateVerifyMessage(ProtocolVersion version)
	{
		this.protocolVersion = version;
	}

	CertificateVerifyMessage(PrivateKey key, SecureRandom rnd, byte[] hashes,
			ProtocolVersion version, byte[] masterSecret, CipherSuite3 certVerifyRsaHash, JsafeJCE jsafeProvider, 
			PKCS11SessionParameterSpec[] params) 
			throws GeneralSecurityException
	{
		// The key's algorithm name selects the branch: "RSA", "DSA", and any other name falls
		// through to ECDSA.
		String algorithm = key.getAlgorithm();
		
		Signature sig=null;
		boolean opaque = false;
		signatureHashAlgorithm = certVerifyRsaHash;
		this.protocolVersion = version;
		
		if(algorithm.equals("RSA"))
		{
			opaque = PrivateKeyChecks.isRsaKeyOpaque(key);
			/* before TLSv1.2 the RSA signature is computed without a digest algorithm */
			if(protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) < 0)
				sig = SignatureFactory.createNoneRsaSignature(jsafeProvider,opaque);
			else
			{
				/* PKCS11 keys are not supported for TLSv1.2 */
				if(opaque)
					throw new AlertException("PKCS11 not supported fot TLSv1.2",47);
				
				// From TLS 1.2 the RSA Signature is built from the negotiated hash/signature pair.
				sig = SignatureFactory.createMd5Sha1RsaSignature(signatureHashAlgorithm, jsafeProvider);
			}
				
		}
		else if(algorithm.equals("DSA"))
		{
			opaque = PrivateKeyChecks.isDsaKeyOpaque(key);
			sig = SignatureFactory.createDsaSignature(jsafeProvider, opaque);
		}
		else
		{
			sig = SignatureFactory.createEcdsaSignature(signatureHashAlgorithm,jsafeProvider);
		}
		
		// An opaque key needs its session parameter spec applied before initSign, so params must
		// then be non-null with a first element.
		if(opaque)
			sig.setParameter((AlgorithmParameterSpec) params[0]);
		
		// initSign must come before updateSignatureHash, because Signature.update throws
		// SignatureException on an uninitialized object.
		sig.initSign(key,rnd);
		updateSignatureHash(jsafeProvider, hashes, masterSecret, sig, algorithm);
		signature = sig.sign();
		
		// set length
		int messageLen = 2+signature.length+(signatureHashAlgorithm!=null ? (1+1):0);
		setMessageLength(messageLen);		
	}


	/**
	 * Shared by signing and verifying so both compute identical input. From TLS 1.2 the handshake
	 * hashes go in unchanged. In TLS 1.0 and 1.1 RSA receives the MD5 and SHA-1 digests of them
	 * combined by digestPair, and other keys receive the hashes unchanged. In SSLv3 a two-pass
	 * construction with the master secret and pad constants is used.
	 */
	private void updateSignatureHash(JsafeJCE jsafeProvider, byte[] hashes,
			byte[] masterSecret, Signature sig,String algorithm) throws SignatureException, NoSuchAlgorithmException 
	{
		if(protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0)
		{
			sig.update(hashes);
			return;
		}
		
		/* Before TLSv1.2 the signature is computed over MD5 and SHA1 digests. */
		
		MessageDigest md5 = MessageDigest.getInstance("MD5",jsafeProvider);
			
		MessageDigest sha1 = MessageDigest.getInstance("SHA1",jsafeProvider);
			
		// Both digests start from the same handshake bytes; nothing is finalized until digest is
		// called.
		md5.update(hashes);
		sha1.update(hashes);
		/* TLSv1.0 or Greater*/
		if(protocolVersion.compareTo(ProtocolVersion.TLS_V1_0) >= 0)
		{
			/* for RSA the concatenated MD5 and SHA1 digests are signed */
			if(algorithm.equals("RSA"))
				sig.update(HandshakeDigest.digestPair(md5,sha1));
			else
				sig.update(hashes);						
			
			return;
		}
		
		/* SSLv3 */
		md5.update(masterSecret);
		sha1.update(masterSecret);
		
		md5.update(HandshakeDigest.IPAD_48);
		sha1.update(HandshakeDigest.IPAD_40);
		
		// digest() also resets each MessageDigest, so the outer pass below starts from an empty
		// state.
		byte[] innerMd5 = md5.digest();
		byte[] innerSha1 = sha1.digest();
			
		if(algorithm.equals("RSA"))
		{
			md5.update(masterSecret);
			sha1.update(masterSecret);
			
			md5.update(HandshakeDigest.OPAD_48);
			sha1.update(HandshakeDigest.OPAD_40);
			
			md5.update(innerMd5);
			sha1.update(innerSha1);
			sig.update(HandshakeDigest.digestPair(md5,sha1));
		}
		else
		{
			// Non-RSA keys skip the outer MD5 pass: the Signature itself receives master secret,
			// outer pad and inner SHA-1 digest, and its own hashing finishes the construction.
			sig.update(masterSecret);
			sig.update(HandshakeDigest.OPAD_40);
			sig.update(innerSha1);
		}
	}
	
	public int getType()
	{
		// handshake type certificate_verify
		return 15;
	}

	/**
	 * The two code bytes are read only from TLS 1.2 on, so protocolVersion must be set by the
	 * constructor before parsing; read passes true to logMessage.
	 */
	public void read(ByteBuffer buf)
	{
		readHeader(buf);
		if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
			byte hashId = buf.get();
			byte sigId = buf.get();
			this.signatureHashAlgorithm = CipherSuite3.forCodes(hashId, sigId);
		}
		signature = TlsCodec.readVector16(buf);
		logMessage(true);
	}

	
	/**
	 * Always uses the non-opaque factory variants. Returns false on a mismatch; provider errors
	 * propagate as GeneralSecurityException.
	 */
	public boolean verifySignature(PublicKey key, JsafeJCE jsafeProvider, byte[] hashes, byte[] masterSecret)
		throws GeneralSecurityException
	{
		String algorithm = key.getAlgorithm();
		Signature sig;
		if(algorithm.equals("RSA"))
		{
			if(protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) < 0)
				sig = SignatureFactory.createNoneRsaSignature(jsafeProvider,false);
			else
				sig = SignatureFactory.createMd5Sha1RsaSignature(signatureHashAlgorithm, jsafeProvider);
		}
		else if(algorithm.equals("DSA"))
		{
			sig = SignatureFactory.createDsaSignature(jsafeProvider,false);
		}
		else
		{
			sig = SignatureFactory.createEcdsaSignature(signatureHashAlgorithm,jsafeProvider);
		}	
		
		sig.initVerify(key);
		updateSignatureHash(jsafeProvider, hashes, masterSecret, sig, algorithm);
		return sig.verify(signature);
	}

	/**
	 * Mirror of read; from TLS 1.2 signatureHashAlgorithm must be non-null, or the put calls throw
	 * NullPointerException.
	 */
	public void write(ByteBuffer buf)
	{
		writeHeader(buf);
		if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
			buf.put(this.signatureHashAlgorithm.getHashId());
			buf.put(this.signatureHashAlgorithm.getSignatureId());
		}
		TlsCodec.writeVector16(buf, signature);
	}

	byte[] getSignature()
	{
		return signature;
	}

	/**
	 * Prints only when handshake tracing is on; true selects the READ prefix.
	 */
	public void logMessage(boolean isSending) {
		if (SslDebug.handshakeTrace) {
	    	String prefix = isSending ? "***READ " : "***WRITE ";
	        SslDebug.log(prefix + "CertificateVerify");
	        if (this.signatureHashAlgorithm != null)
	        	SslDebug.log("SignatureHashAlgorithm: " + this.signatureHashAlgorithm.toString());
	        SslDebug.logBytes("Signature bytes", this.signature, true);
	        
		}
		
	}	
}
