/*
 * Signs handshake data with a private key, and checks such a signature, for the handshake message
 * of type 15. The signing constructor picks a Signature from the key algorithm and protocol
 * version. Both it and verifySignature then feed data through updateSignature, so signer and
 * verifier hash the same bytes. readBody and writeBody share one layout: the header, a two-byte
 * signature scheme from TLS 1.2 on, then the signature vector. Every step branches on
 * protocolVersion, so it must be set at construction.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11Keys;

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
    private static final int VERSION_LENGTH = 2;
    private static final int HASH_AND_ALGORITHM_LENGTH = 2;
    private SignatureScheme hashAlgorithm;
    private ProtocolVersion protocolVersion;

    /**
     * Receiving-side constructor; hashAlgorithm and signatureBytes stay null until readBody fills
     * them.
     */
    CertificateVerifyMessage(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    CertificateVerifyMessage(PrivateKey key, SecureRandom rand, byte[] signedData, ProtocolVersion protocolVersion, byte[] masterSecret, SignatureScheme hashAlgorithm, JsafeJCE jsafeJCE, AlgorithmParameterSpec[] paramSpecs) throws GeneralSecurityException
    {
        super();
        String alg = key.getAlgorithm();
        Signature sig;
        boolean isPkcs11;
        this.hashAlgorithm = hashAlgorithm;
        this.protocolVersion = protocolVersion;

        // Before TLS 1.2, RSA uses the legacy signature over a digest pair. From TLS 1.2 the
        // scheme chooses the hash, and PKCS#11 RSA keys are rejected with code 47.
        if (alg.equals("RSA"))
        {
            isPkcs11 = Pkcs11Keys.isPkcs11RsaKey(key);
            if (this.protocolVersion.compareTo(ProtocolVersion.TLSV1_2) < 0) {
                sig = SignatureFactory.getLegacyRsaSignature(jsafeJCE, isPkcs11);
            } else {
                if (isPkcs11) {
                    throw new CodedException("PKCS11 not supported for TLSv1.2", 47);
                }
                sig = SignatureFactory.getRsaSignature(this.hashAlgorithm, jsafeJCE);
            }
        }
        else
        {
            if (alg.equals("DSA"))
            {
                isPkcs11 = Pkcs11Keys.isPkcs11DsaKey(key);
                sig = SignatureFactory.getDsaSignature(jsafeJCE, isPkcs11);
            }
            else
            {
                // Keys other than RSA or DSA get a signature chosen only by the scheme, and
                // isPkcs11 is false for them.
                sig = SignatureFactory.getSignature(this.hashAlgorithm, jsafeJCE);
                isPkcs11 = false;
            }
        }

        // Only PKCS#11 keys read paramSpecs, and only its first element.
        if (isPkcs11)
            sig.setParameter(paramSpecs[0]);

        sig.initSign(key, rand);

        updateSignature(jsafeJCE, signedData, masterSecret, sig, alg);

        this.signatureBytes = sig.sign();
        // The length counts 2 bytes, 2 more when a scheme is set, and the signature. For example,
        // a 256-byte signature with a scheme gives 2 + 2 + 256 = 260.
        setLength(VERSION_LENGTH +
                (this.hashAlgorithm != null ? HASH_AND_ALGORITHM_LENGTH : 0)
                + signatureBytes.length);
    }

    /**
     * Calculates hash or signature depending on protocol version of TLS
     * and the algorithm of signing key
     *
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     */
    private void updateSignature(JsafeJCE jsafeJCE, byte[] signedData, byte[] masterSecret, Signature sig, String alg) throws SignatureException, NoSuchAlgorithmException
    {
        // From TLS 1.2 the raw transcript goes straight to the Signature, which hashes it as its
        // scheme requires.
        if (protocolVersion.compareTo(ProtocolVersion.TLSV1_2) >= 0) {
            sig.update(signedData);
            return;
        }
        MessageDigest md5Digest = MessageDigest.getInstance("MD5", jsafeJCE);
        MessageDigest shaDigest = MessageDigest.getInstance("SHA1", jsafeJCE);
        md5Digest.update(signedData);
        shaDigest.update(signedData);

        // In TLS 1.0 and 1.1, RSA signs the value concatDigests builds from the MD5 and SHA-1
        // digests. Other keys sign the raw data, leaving both digests unused.
        if (protocolVersion.compareTo(ProtocolVersion.TLSV1) >= 0)
        {
            if (alg.equals("RSA"))
                sig.update(HandshakeHashes.concatDigests(md5Digest, shaDigest));
            else
                sig.update(signedData);
        }
        else
        {
            /* SSLv3: digest the master secret and the pads as well */

            md5Digest.update(masterSecret);
            shaDigest.update(masterSecret);
            md5Digest.update(HandshakeHashes.MD5_PAD1);
            shaDigest.update(HandshakeHashes.SHA_PAD1);

            // digest() resets each MessageDigest, so the same objects can then compute the outer
            // hash over master secret, second pad and inner hash.
            byte[] md5Bytes = md5Digest.digest();
            byte[] shaBytes = shaDigest.digest();

            if (alg.equals("RSA"))
            {
                md5Digest.update(masterSecret);
                shaDigest.update(masterSecret);
                md5Digest.update(HandshakeHashes.MD5_PAD2);
                shaDigest.update(HandshakeHashes.SHA_PAD2);
                md5Digest.update(md5Bytes);
                shaDigest.update(shaBytes);

                sig.update(HandshakeHashes.concatDigests(md5Digest, shaDigest));
            }
            else
            {
                // Non-RSA keys under SSLv3 get only the SHA-1 outer input, and the Signature
                // performs the final hashing itself.
                sig.update(masterSecret);
                sig.update(HandshakeHashes.SHA_PAD2);
                sig.update(shaBytes);
            }
        }
    }

    @Override
    public int getHandshakeType() {
        // 15 is the CertificateVerify handshake type in TLS.
        return 15;
    }

    @Override
    public void readBody(ByteBuffer buf)
    {
        readHeader(buf);
        if (protocolVersion.compareTo(ProtocolVersion.TLSV1_2) >= 0) {
            // Must mirror writeBody: the digest and auth code bytes precede the signature vector
            // only from TLS 1.2, otherwise hashAlgorithm stays null.
            hashAlgorithm = SignatureScheme.forCodes(buf.get(), buf.get());
        }
        signatureBytes = HandshakeIo.readVector(buf);
        logMessage(true);
    }

    /**
     * Verifies the received signature with the given public key over the
     * handshake messages.
     *
     * @throws GeneralSecurityException
     */
    public boolean verifySignature(PublicKey key, JsafeJCE jsafeJCE, byte[] signedData, byte[] masterSecret) throws GeneralSecurityException
    {
        // Repeats the constructor's algorithm choice with the PKCS#11 flag fixed to false. It
        // relies on readBody having set hashAlgorithm and signatureBytes first.
        String alg = key.getAlgorithm();
            Signature sig;

        if (alg.equals("RSA"))
            if (protocolVersion.compareTo(ProtocolVersion.TLSV1_2) < 0) {
                sig = SignatureFactory.getLegacyRsaSignature(jsafeJCE, false);
            } else {
                sig = SignatureFactory.getRsaSignature(hashAlgorithm, jsafeJCE);
            }
        else if (alg.equals("DSA"))
            sig = SignatureFactory.getDsaSignature(jsafeJCE, false);
        else
            sig = SignatureFactory.getSignature(hashAlgorithm, jsafeJCE);

        sig.initVerify(key);

        // The same hashing path as signing, so signedData and masterSecret must be the exact bytes
        // the peer used or verify returns false.
        updateSignature(jsafeJCE, signedData, masterSecret, sig, alg);

        return sig.verify(signatureBytes);
    }

    @Override
    public void writeBody(ByteBuffer buf)
    {
        writeHeader(buf);
        if (protocolVersion.compareTo(ProtocolVersion.TLSV1_2) >= 0) {
            // hashAlgorithm must be non-null here for TLS 1.2 and later, or these calls throw a
            // NullPointerException.
            buf.put(hashAlgorithm.getDigestCode());
            buf.put(hashAlgorithm.getAuthCode());
        }
        HandshakeIo.writeVector(buf, this.signatureBytes);
    }

    /**
     * Returns the stored array itself, so callers share it with this message.
     */
    byte[] getSignatureBytes() {
        return this.signatureBytes;
    }

    @Override
    public void logMessage(boolean read)
    {
        // Logs only under verbose debugging. The scheme line is skipped when none was given or
        // read, as before TLS 1.2.
        if (Debug.isVerbose())
        {
            String s = (read ? "***READ " : "***WRITE ")
                       + "CertificateVerify";
            Debug.println(s);
            if (hashAlgorithm != null) {
                Debug.println("SignatureHashAlgorithm: " + hashAlgorithm.toString());
            }
            Debug.println("Signature bytes", this.signatureBytes, true);
        }
    }

    private byte[] signatureBytes;
}
