/*
 * Builds, encodes, decodes and checks the handshake message in which a party signs the handshake
 * messages exchanged so far with its private key. The signing constructor picks a Signature by key
 * algorithm and protocol version, feeds it through updateSignature and stores the result. The
 * reading side calls readFrom and then verifySignature, which rebuilds the same input and checks
 * it with the public key. The protocol version given at construction decides both the wire layout
 * in readFrom and writeTo and how updateSignature builds the signed data, so both ends must use
 * the same version.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11KeyUtil;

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

/**
 * This class contains the model for the Certificate Verify message (reading and
 * writing, including producing and checking the signature).
 */
public class CertificateVerify extends BaseType {

    /**
     * Hash and signature codes, which go on the wire only for TLS 1.2 and later; readFrom leaves
     * this null at earlier versions.
     */
    private HashAndSignature hashAlgorithm;
    
    private byte[] signature;
    
    private ProtocolVersion protocolVersion;

    /**
     * Create for reading.
     */
    CertificateVerify(final ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Create and compute the signature.
     * Note, key must be private or have a handle supplied by PKCS11
     */
    CertificateVerify(final PrivateKey key, final SecureRandom random,
        final byte handshakeMessages[], final ProtocolVersion protocolVersion,
        final byte[] masterSecret, final HashAndSignature hashAlgorithm,
        JsafeJCE jsafeJCE, final PKCS11SessionParameterSpec[] sessions)
        throws GeneralSecurityException {

        final String keyAlg = key.getAlgorithm();

        final Signature signature;
        // Set only in the RSA and DSA branches, so an ECDSA key is never treated as PKCS11 here.
        boolean pkcs11 = false;

        this.hashAlgorithm = hashAlgorithm;
        this.protocolVersion = protocolVersion;
        
        if (keyAlg.equals("RSA")) {

            pkcs11 = Pkcs11KeyUtil.isPkcs11RsaKey(key);
        
            // Before TLS 1.2 the RSA signature takes no hash algorithm; from TLS 1.2 the
            // negotiated hash and signature pair chooses it.
            if (this.protocolVersion.compareTo(
                ProtocolVersion.TLS_1_2) < 0) {

                signature = SignatureFactory.createRsaSignature(
                    jsafeJCE,
                    pkcs11);
            } else {
                // A PKCS11 RSA key is rejected at TLS 1.2 and later before anything is signed.
                if(pkcs11) {
                    throw new AlertException("PKCS11 not supported fot TLSv1.2", 
                            47);
                }
                signature = SignatureFactory.createSignature(
                    this.hashAlgorithm, jsafeJCE);
            }
        }
        else if (keyAlg.equals("DSA")) {

            pkcs11 = Pkcs11KeyUtil.isPkcs11DsaKey(key);

            signature = SignatureFactory.createDsaSignature(
                this.hashAlgorithm, jsafeJCE, pkcs11);
        } else {
            // Any key algorithm other than RSA or DSA falls here and is handled as ECDSA.
            signature = SignatureFactory.createEcdsaSignature(
                this.hashAlgorithm, jsafeJCE);
        }

        if (pkcs11) {
            // For a PKCS11 key, sessions must hold at least one entry, and only the first one is
            // used.
            signature.setParameter((AlgorithmParameterSpec) sessions[0]);
        }
        
        signature.initSign(key, random);
            
        // Must come after initSign, because update on an uninitialised Signature throws
        // SignatureException.
        updateSignature(jsafeJCE, handshakeMessages, masterSecret,
            signature, keyAlg);
            
        this.signature = signature.sign();

        // Counts a 2-byte signature length prefix, 2 more bytes for the codes when hashAlgorithm
        // is set, and the signature itself; for example a 256-byte signature with codes gives 2 +
        // 2 + 256 = 260.
        setLength(2 + (this.hashAlgorithm != null ? 2 : 0) + this.signature.length);
    }

    /**
     * Update the signature
     *
     * @param handshakeMessages messages concatenated.
     * @param masterSecret master secret (used before TLS 1.0)
     * @param signature  the signature
     * @param keyAlg  the key algorithm name
     * @exception SignatureException for signature errors.
     * @exception NoSuchAlgorithmException if a digest is unavailable.
     */
    private void updateSignature(final JsafeJCE jsafeJCE,
        final byte[] handshakeMessages, final byte[] masterSecret,
        final Signature signature, final String keyAlg)
        throws SignatureException, NoSuchAlgorithmException {
            
        // Signing and verifying both go through this method, so both build identical input; from
        // TLS 1.2 the raw transcript is passed on unchanged.
        if (protocolVersion.compareTo(
                ProtocolVersion.TLS_1_2) >= 0){
            signature.update(handshakeMessages);

        } else if(protocolVersion.compareTo(
                ProtocolVersion.TLS_1_0) < 0) {

            // Before TLS 1.0 each digest makes an inner pass over the messages, the master secret
            // and pad1, then an outer pass over the master secret, pad2 and the inner result.
            MessageDigest md5 = MessageDigest.getInstance("MD5", jsafeJCE);
            MessageDigest sh  = MessageDigest.getInstance("SHA1", jsafeJCE);

            md5.update(handshakeMessages);
            sh.update(handshakeMessages);

            md5.update(masterSecret);
            sh.update(masterSecret);

            md5.update(ByteAccumulator.MD5_PAD1);
            sh.update(ByteAccumulator.SHA1_PAD1);

            // digest() resets each MessageDigest, so the outer pass below starts from an empty
            // state.
            final byte[] hashedDigest1 = md5.digest();
            final byte[] mdVal1 = sh.digest();

            // RSA signs the two outer digests combined; other keys give the signature the SHA-1
            // outer-pass input instead of a finished digest.
            if (keyAlg.equals("RSA")) {
                md5.update(masterSecret);
                sh.update(masterSecret);

                md5.update(ByteAccumulator.MD5_PAD2);
                sh.update(ByteAccumulator.SHA1_PAD2);

                md5.update(hashedDigest1);
                sh.update(mdVal1);

                final byte digest[] = ByteAccumulator.combineDigests(md5, sh);
                signature.update(digest);
            }
            else {
                signature.update(masterSecret);
                signature.update(ByteAccumulator.SHA1_PAD2);
                signature.update(mdVal1);
            }
        }
        else {
            // For TLS 1.0 and 1.1, RSA signs the combined MD5 and SHA-1 digests of the messages,
            // while other keys sign the raw messages directly.
            MessageDigest md5 = MessageDigest.getInstance("MD5", jsafeJCE);
            MessageDigest sh  = MessageDigest.getInstance("SHA1", jsafeJCE);
            md5.update(handshakeMessages);
            sh.update(handshakeMessages);

            if (keyAlg.equals("RSA")) {
                signature.update(ByteAccumulator.combineDigests(md5, sh));
            }
            else {
                signature.update(handshakeMessages);
            }
        }
    }

    @Override
    public int getUniversalTagNumber() {
        return 15;
    }

    public void readFrom(final ByteBuffer input) {
        readHeader(input);
        if (protocolVersion.compareTo(
            ProtocolVersion.TLS_1_2) >= 0) {
            // Java evaluates the two get calls left to right, so the first byte is the hash code
            // and the second is the signature code, the same order that writeTo uses.
            this.hashAlgorithm = HashAndSignature.fromCodes(input.get(), input.get());
        }
        signature = LengthCodec.readBytes16(input);
        setConstructed(true);
    }

    /**
     * Verify the signature.
     * Note, key must be public or have a handle supplied by PKCS11
     *
     * @param key receiver supplied key
     * @param jsafeJCE the crypto provider
     * @param handshakeMessages messages concatenated
     * @param masterSecret master secret (used before TLS 1.0)
     * @return true = ok
     * @exception GeneralSecurityException for errors
     */
    public boolean verifySignature(final PublicKey key,
        final JsafeJCE jsafeJCE, final byte[] handshakeMessages,
        final byte[] masterSecret) throws GeneralSecurityException {

        final Signature signature;
        final String keyAlg = key.getAlgorithm();
        // Mirrors the signing constructor's choice of Signature but never uses PKCS11; at TLS 1.2
        // it relies on the hashAlgorithm that readFrom set.
        if (keyAlg.equals("RSA")) {
            if (protocolVersion.compareTo(
                ProtocolVersion.TLS_1_2) < 0) {
                signature = SignatureFactory.createRsaSignature(jsafeJCE, false);
            } else {
                signature = SignatureFactory.createSignature(hashAlgorithm, jsafeJCE);
            }
        }
        else if (keyAlg.equals("DSA")) {
            signature =
                SignatureFactory.createDsaSignature(hashAlgorithm, jsafeJCE, false);
        } else {
            signature = SignatureFactory.createEcdsaSignature(hashAlgorithm, jsafeJCE);
        }
        
        signature.initVerify(key);
        updateSignature(jsafeJCE, handshakeMessages, masterSecret,
            signature, keyAlg);
        // Returns false on a mismatch; badly encoded signature bytes can raise SignatureException
        // instead.
        return signature.verify(this.signature);
    }

    public void writeTo(final ByteBuffer output) {
        writeHeader(output);
        if (protocolVersion.compareTo(
            ProtocolVersion.TLS_1_2) >= 0) {
            // At TLS 1.2 and later hashAlgorithm must be set, or this throws NullPointerException.
            output.put(hashAlgorithm.getHashCode());
            output.put(hashAlgorithm.getSignatureCode());
        }
        LengthCodec.writeBytes16(output, signature);
    }

    byte[] getSignature(){
        // Returns the internal array itself, not a copy.
        return signature;
    }

    /**
     * Display this object for debugging purposes.
     *
     * @param sending true = inbound message.
     */
    @Override
    public void setConstructed(final boolean sending) {
        // Prints only when Debug.verbose is set; readFrom passes true, so decoded messages are
        // labelled READ.
        if (Debug.verbose) {
            Debug.println((sending ? "***READ " : "***WRITE ") +
                "CertificateVerify");
            if (hashAlgorithm != null) {
                Debug.println("SignatureHashAlgorithm: " +
                    hashAlgorithm.toString());
            }
            Debug.println("Signature bytes", signature, true);
        }
    }
}
