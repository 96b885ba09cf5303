/*
 * Holds the RSA parameters of a ServerKeyExchange message: modulus, public exponent and a
 * signature over them. The sending side uses the long constructor, which generates a key pair,
 * keeps the private key and signs right away. The receiving side uses the one-argument constructor
 * followed by readFrom, then rebuilds the key with getPublicKey and checks it with
 * verifySignature. Signing and verifying both feed the signer through updateSigner, so both cover
 * the same bytes.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11KeyUtil;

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

public class RsaKeyExchange extends KeyExchange
{

    /**
     * Stores the modulus as unsigned octets. getPublicKey reads them back with a positive sign.
     */
    private byte[] modulus;

    private byte[] publicExponent;

    /**
     * One Signature object serves both signing and verification. It is null after the one-argument
     * constructor until verifySignature needs it.
     */
    private Signature signer;

    private byte[] signatureBytes;

    private JsafeJCE jce;

    private PrivateKey privateKey;

    RsaKeyExchange(final JsafeJCE jsafeJCE) {
        this.jce = jsafeJCE;
    }

    /**
     * Creates RSA parameters:
     * generates an RSA key pair, keeps its private key and the byte
     * encoding of the modulus and public exponent, and signs the
     * parameters together with the client and server randoms.
     */
    RsaKeyExchange(final SecureRandom random, final byte[] clientRandom,
          final boolean exportable, final byte[] serverRandom, final PrivateKey sigPrivateKey,
          final JsafeJCE jsafeJCE, final PKCS11SessionParameterSpec[] jspSpecs) throws GeneralSecurityException {
        this.jce = jsafeJCE;
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", this.jce);
        // With exportable set, 512 bits is requested. Otherwise -1 is passed to the provider as it
        // stands.
        keyGen.initialize(exportable ? 512 : -1, random);
        final KeyPair rsaParams = keyGen.generateKeyPair();
        this.privateKey = rsaParams.getPrivate();
        modulus = ByteUtil.toUnsignedBytes(((RSAPublicKey) rsaParams.getPublic()).getModulus());

        publicExponent = ByteUtil.toUnsignedBytes(((RSAPublicKey) rsaParams.getPublic()).getPublicExponent());
        final boolean isPkcs11Key = Pkcs11KeyUtil.isPkcs11Key(sigPrivateKey);
        signer = SignatureFactory.createRsaSignature(this.jce, isPkcs11Key);
        // For a PKCS#11 signing key, the first session spec is set before initSign, so jspSpecs
        // must then hold at least one element.
        if (isPkcs11Key) {
            signer.setParameter((AlgorithmParameterSpec) jspSpecs[0]);
        }
        signer.initSign(sigPrivateKey, random);
        // This must come after the modulus and exponent are set and after initSign, because
        // updateSigner reads both fields and feeds the initialized signer.
        updateSigner(clientRandom, serverRandom);
        signatureBytes = signer.sign();

        // The length is three 2-byte length prefixes plus the three arrays, as writeTo emits them.
        // For example, a 64-byte modulus, a 3-byte exponent and a 64-byte signature give
        // 2+64+2+3+2+64 = 137.
        setLength(2 + modulus.length + 2 + publicExponent.length + 2 + signatureBytes.length);
    }

    private void updateSigner(byte[] clientRandom, byte[] serverRandom) throws SignatureException {
        // The accumulator digests the concatenation of the fields, and only that digest is passed
        // to the signer.
        ByteAccumulator acc = new ByteAccumulator(this.jce, null);

        acc.update(clientRandom);
        acc.update(serverRandom);
        // Each length goes in as two big-endian bytes, high byte first. A length of 257 becomes
        // 0x01, 0x01.
        acc.updateByte((byte) (modulus.length >> 8));
        acc.updateByte((byte) modulus.length);
        acc.update(modulus);
        acc.updateByte((byte) (publicExponent.length >> 8));
        acc.updateByte((byte) publicExponent.length);
        acc.update(publicExponent);
        signer.update(acc.digest());
    }

    /**
     * Returns the RSA modulus octets.
     */
    byte[] getModulus2() {
        return this.modulus;
    }

    /**
     * Returns the RSA public exponent octets.
     */
    byte[] getPublicExponent2() {
        return this.publicExponent;
    }

    /**
     * Returns the RSA signature octets.
     */
    byte[] getSignatureBytes() {
        return this.signatureBytes;
    }

    /**
     * Reconstructs the RSA public key.
     */
    @Override
    PublicKey getPublicKey() {
        try {
            final KeyFactory keyFact = KeyFactory.getInstance("RSA", this.jce);
            // The BigInteger(1, ...) constructor treats both byte arrays as positive magnitudes.
            final PublicKey pubKey = keyFact.generatePublic(new RSAPublicKeySpec(new BigInteger(1, this.modulus),
                    new BigInteger(1, this.publicExponent)));
            return pubKey;
        } catch (final Exception e) {
            // Any failure, including a missing algorithm or an invalid spec, is rethrown as a
            // CodecException.
            throw new CodecException(e);
        }
    }

    @Override
    boolean verifySignature(final PublicKey pubKey, final byte[] clientRandom,
          final byte[] serverRandom) throws GeneralSecurityException {
        // On the receiving side no signer exists yet, so a non-PKCS#11 RSA signature is created
        // here.
        if (signer == null) {
            signer = SignatureFactory.createRsaSignature(this.jce, false);
        }
        signer.initVerify(pubKey);
        // The randoms must be the same ones used for signing, or verification returns false.
        updateSigner(clientRandom, serverRandom);
        return signer.verify(this.signatureBytes);
    }

    /**
     * Reads the RSA key exchange parameters from a buffer.
     */
    public void readFrom(final ByteBuffer b) {
        readHeader(b);
        modulus = LengthCodec.readBytes16(b);
        publicExponent = LengthCodec.readBytes16(b);
        this.signatureBytes = LengthCodec.readBytes16(b);
        // A message that was read carries no private key, so any earlier one is cleared.
        this.privateKey = null;
        setConstructed(true);
    }

    /**
     * Writes the RSA key exchange parameters to a buffer.
     */
    public void writeTo(final ByteBuffer b) {
        writeHeader(b);
        // The fields are written in the same order readFrom reads them, each with a 16-bit length
        // prefix.
        LengthCodec.writeBytes16(b, modulus);
        LengthCodec.writeBytes16(b, publicExponent);
        LengthCodec.writeBytes16(b, signatureBytes);
    }

    @Override
    PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public void setConstructed(final boolean read) {
        // Only logs when Debug.verbose is set. The flag merely picks the READ or WRITE label.
        if (Debug.verbose) {
            Debug.println((read ? "***READ " : "***WRITE ") + "ServerKeyExchange RSA");
            Debug.println("RSA Modulus", this.modulus, true);
            Debug.println("RSA Public Exponent", this.publicExponent, true);
        }
    }

}
