/*
 * Builds, signs, serializes, parses and verifies the RSA ServerKeyExchange handshake message. The
 * signing constructor generates a temporary RSA key pair and signs both randoms plus the new
 * modulus and exponent with the server's key. writeTo then emits these as three length-prefixed
 * vectors. On the receiving side, the single-argument constructor is followed by readFrom, and
 * only after that by verifySignature and createPublicKey. Signing and verifying both feed data
 * through updateSignedParams, so the two sides hash the same bytes.
 */
package com.rsa.sslj.engine;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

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

// Aggregates the contents of the RSA ServerKeyExchange message
public class RsaServerKeyExchange extends KeyExchange
{

    private byte[] modulus;        // RSA Modulus

    private byte[] publicExponent;        // RSA Public Exponent

    private Signature signature;     // Signature

    private byte[] signatureValue;        // The contents of a signature contained on the wire

    private JsafeJCE jsafe;

    /**
     * Holds the private half of the generated pair. readFrom sets it to null, and the
     * single-argument constructor leaves it null.
     */
    private PrivateKey privateKey; // may be null


    /**
     * Builds an empty message to be received. readFrom must fill the fields before createPublicKey
     * or verifySignature is called.
     */
    RsaServerKeyExchange(JsafeJCE jsafejce)
    {
        jsafe = jsafejce;
    }

    RsaServerKeyExchange(SecureRandom securerandom, byte clientRandom[], boolean exportKey, byte serverRandom[], PrivateKey privatekey,
                         JsafeJCE jsafejce, PKCS11SessionParameterSpec pkcs11sessionparameterspec[])
        throws GeneralSecurityException
    {
        jsafe = jsafejce;
        KeyPairGenerator keypairgenerator = KeyPairGenerator.getInstance("RSA", jsafe);
        // Asks for 512 bits for an exportable key; otherwise -1 is handed to the generator as it
        // stands.
        keypairgenerator.initialize(exportKey ? 512 : -1, securerandom);
        KeyPair keypair = keypairgenerator.generateKeyPair();
        privateKey = keypair.getPrivate();
        modulus = BigIntegerBytes.toBytes(((RSAPublicKey) keypair.getPublic()).getModulus());
        publicExponent = BigIntegerBytes.toBytes(((RSAPublicKey) keypair.getPublic()).getPublicExponent());
        // The check looks at the server's signing key, not the generated one. A PKCS#11 key needs
        // the first session parameter spec set before initSign.
        boolean pkcs11Key = KeyTypeCheck.isPkcs11Key(privatekey);
        signature = SignatureFactory.getSignature(jsafe, pkcs11Key);
        if (pkcs11Key)
        {
            signature.setParameter((AlgorithmParameterSpec) pkcs11sessionparameterspec[0]);
        }
        signature.initSign(privatekey, securerandom);
        updateSignedParams(clientRandom, serverRandom);
        signatureValue = signature.sign();
        // The body is three values, each with a two-byte length prefix. For example, a 64-byte
        // modulus, 3-byte exponent and 128-byte signature give 2+64+2+3+2+128 = 201.
        setLength(2 + modulus.length + 2 + publicExponent.length + 2 + signatureValue.length);
    }

    // Feeds both randoms and the length-prefixed modulus and exponent into the signature
    private void updateSignedParams(byte clientRandom[], byte serverRandom[])
        throws SignatureException
    {
        // Signs the client random, then the server random, then the modulus and exponent, each
        // preceded by a big-endian two-byte length. For example, a 300-byte modulus is preceded by
        // 0x01 0x2C.
        SignedDataBuffer signeddatabuffer = new SignedDataBuffer(jsafe, null);
        signeddatabuffer.write(clientRandom);
        signeddatabuffer.write(serverRandom);
        signeddatabuffer.write((byte) (modulus.length >> 8));
        signeddatabuffer.write((byte) modulus.length);
        signeddatabuffer.write(modulus);
        signeddatabuffer.write((byte) (publicExponent.length >> 8));
        signeddatabuffer.write((byte) publicExponent.length);
        signeddatabuffer.write(publicExponent);
        signature.update(signeddatabuffer.toByteArray());
    }

    byte[] getModulus2()
    {
        return modulus;
    }

    byte[] getPublicExponent2()
    {
        return publicExponent;
    }

    byte[] getSignatureValue()
    {
        return signatureValue;
    }

    @Override
    PublicKey createPublicKey()
    {
        try
        {
            // The sign argument 1 makes the stored bytes read as unsigned positive values. Any
            // failure is rethrown as KeyExchangeException.
            return KeyFactory.getInstance("RSA", jsafe).generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus),
                                                                                        new BigInteger(1, publicExponent)));
        }
        catch (Exception exception)
        {
            throw new KeyExchangeException(exception);
        }
    }

    @Override
    boolean verifySignature(PublicKey publickey, byte clientRandom[], byte serverRandom[])
        throws GeneralSecurityException
    {
        // A received message has no signature object yet, so a non-PKCS#11 one is created here. A
        // constructed message reuses its signing instance, which initVerify switches to
        // verification.
        if (signature == null)
        {
            signature = SignatureFactory.getSignature(jsafe, false);
        }
        signature.initVerify(publickey);
        updateSignedParams(clientRandom, serverRandom);
        return signature.verify(signatureValue);
    }

    public void readFrom(ByteBuffer bytebuffer)
    {
        readHeader(bytebuffer);
        // Fields are read in the same order writeTo emits them: modulus, then exponent, then
        // signature.
        modulus = ByteBufferIo.readVector(bytebuffer);
        publicExponent = ByteBufferIo.readVector(bytebuffer);
        signatureValue = ByteBufferIo.readVector(bytebuffer);
        // A parsed message has no private key, so getPrivateKey returns null after this.
        privateKey = null;

        logState(true);
    }

    public void writeTo(ByteBuffer bytebuffer)
    {
        writeHeader(bytebuffer);
        ByteBufferIo.writeVector(bytebuffer, modulus);
        ByteBufferIo.writeVector(bytebuffer, publicExponent);
        ByteBufferIo.writeVector(bytebuffer, signatureValue);
    }

    @Override
    PrivateKey getPrivateKey()
    {
        // Returns the private half of the generated pair, not the key that was passed to the
        // constructor for signing.
        return privateKey;
    }


    @Override
    public void logState(boolean read)
    {
        // Only the modulus and exponent are dumped; the signature value is not logged.
        if ( DebugLog.enabled)
        {
            String rw = read ? "***READ " : "***WRITE ";
            DebugLog.log(rw + "ServerKeyExchange RSA");

            DebugLog.dump("RSA Modulus", modulus, true);
            DebugLog.dump("RSA Public Exponent", publicExponent, true);
        }
    }

}
