package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11KeyUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

/** Diffie-Hellman server key exchange message */
public class DHServerKeyExchange extends KeyExchange {
    private DHKeyParams dhParams;
    private Signature signature;
    private byte[] signatureBytes;

    private byte[] modulus;
    private byte[] generator;

    private HashAndSignature sigHashAlgorithm;
    private ProtocolVersion protocolVersion;

    private String keyAlgorithm;
    private JsafeJCE jsafe;

    /**
     * Constructor used while decoding.
     *
     * @param protocolVersion
     *            the protocol version to use
     * @param jsafe
     *            the jsafe object to return to the crypto context
     */
    DHServerKeyExchange(ProtocolVersion protocolVersion, JsafeJCE jsafe) {
        this.jsafe = jsafe;
        this.protocolVersion = protocolVersion;
    }

    DHServerKeyExchange(SecureRandom rg, byte[] i,
            CipherSuite3 cipherSuite, byte[] j,
            PrivateKey privateKey, HashAndSignature hashFunction, JsafeJCE jsafe, ProtocolVersion protocolVersion,
            PKCS11SessionParameterSpec[] params)
            throws GeneralSecurityException {
        this.jsafe = jsafe;
        this.protocolVersion = protocolVersion;

        dhParams = new DHKeyParams(this.jsafe);
        dhParams.generate(rg, cipherSuite);
        generator = ByteUtil.toUnsignedBytes(dhParams.getGenerator());
        modulus = ByteUtil.toUnsignedBytes(dhParams.getModulus());

        this.sigHashAlgorithm = hashFunction;

        // For anonymous we don't do a signature
        if (privateKey != null) {
            keyAlgorithm = privateKey.getAlgorithm();

            boolean pkcs11Session = false;

            // From our switch we should set the signature flag
            if (keyAlgorithm.equals("DSA")) {
                // Determine if we need session spec
                pkcs11Session = Pkcs11KeyUtil.isPkcs11DsaKey(privateKey);

                // Create signature, either sw or pkcs11 as needed
                signature =
                    SignatureFactory.createDsaSignature(tls12HashAlgorithm(),
                            this.jsafe, pkcs11Session);
            } else if (keyAlgorithm.equals("RSA")) {
                // Determine if we need the session spec
                pkcs11Session = Pkcs11KeyUtil.isPkcs11RsaKey(privateKey);

                // Below TLS 1.2 the older signature type is used,
                // from TLS 1.2 on the one of the signature hash algorithm.
                if (this.protocolVersion
                          .compareTo(ProtocolVersion.TLS_1_2) < 0) {
                    signature =
                        SignatureFactory.createRsaSignature(this.jsafe,
                            pkcs11Session);
                } else {
                    // PKCS11 is -not- supported for TLS 1.2
                    if (pkcs11Session)
                    {
                        throw new AlertException("PKCS11 not supported fot TLSv1.2", 47);
                    }
                    signature =
                        SignatureFactory.createSignature(sigHashAlgorithm,
                            this.jsafe);
                }
            } else if (keyAlgorithm.equals("EC")) {
                // EC certificates always use new-style signatures
                signature =
                    SignatureFactory.createEcdsaSignature(sigHashAlgorithm,
                        this.jsafe);
            } else {
                // Should never happen
                throw new RuntimeException("Unexpectedly, "
                     + "privatekey is not an DSA, RSA or ECDSA private key");
            }

            /*
             * Since we now have our valid signature, we set our PKCS11 session
             *  param spec if needed
             */
            if (pkcs11Session) {
                signature.setParameter((AlgorithmParameterSpec) params[0]);
            }

            // initSign must follow setParameter, so that a PKCS11 session spec applies to this
            // signing operation. Only params[0] is read, so params needs at least one element
            // whenever the key is a PKCS11 key.
            signature.initSign(privateKey, rg);

            updateSignature(i, j);
            signatureBytes = signature.sign();
        }


        // fragment size can be signed or unsigned size depending
        //   on if a signature byte block was provided
        int size = 0;
        // The signature is written with its own two-byte length prefix.
        if (signatureBytes != null) {
            size += 2 + signatureBytes.length;
        }

        // if necessary count the Hash Algorithm
        if ((this.sigHashAlgorithm != null)
                && (this.protocolVersion.getVersionNumber() >= ProtocolVersion.TLS_1_2
                        .getVersionNumber())) {
            size += 2;
        }

        // the size is the extra parts plus the modulus,
        //   generator, publickey and 3 two byte lengths to encode
        //   them.
        setLength(2 + modulus.length + 2 + generator.length + 2
                + dhParams.getPublicValue().length + size);
    }

    /** The signature hash algorithm from TLS 1.2 on, null before (SHA-1 DSS). */
    private HashAndSignature tls12HashAlgorithm() {
        // DSA below TLS 1.2 gets null here, so the factory uses its pre-TLS 1.2 default. EC and
        // RSA at TLS 1.2 pass sigHashAlgorithm directly.
        return protocolVersion.compareTo(ProtocolVersion.TLS_1_2) < 0 ? null : sigHashAlgorithm;
    }

    public DHKeyParams getDhParams() {
        return dhParams;
    }

    /**
     * Feeds i, then j, then modulus, generator and public value, each prefixed by a two-byte
     * big-endian length. Signing and verifying both use this, so any change to the order or the
     * encoding breaks verification on the other side.
     */
    private void updateSignature(byte[] i, byte[] j)
            throws GeneralSecurityException {
        byte[] sPublic = dhParams.getPublicValue();

        // With RSA below TLS 1.2 the bytes are collected and digested first, and only the digest
        // goes to the signature made by createRsaSignature. Both branches must cover the same byte
        // sequence.
        if (keyAlgorithm.equals("RSA")
                && (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) < 0)) {
            // combine all the values into one for the
            // digesting operation
            ByteAccumulator buffer = new ByteAccumulator(jsafe, null);

            buffer.update(i);
            buffer.update(j);

            // modulus length
            buffer.updateByte((byte) (modulus.length >> 8));
            // Only the low 16 bits of the length are kept. A 256-byte modulus gives 0x01, 0x00.
            buffer.updateByte((byte) modulus.length);
            buffer.update(modulus);

            // generator length
            buffer.updateByte((byte) (generator.length >> 8));
            buffer.updateByte((byte) (generator.length));
            buffer.update(generator);

            // public length
            buffer.updateByte((byte) (sPublic.length >> 8));
            buffer.updateByte((byte) (sPublic.length));
            buffer.update(sPublic);

            signature.update(buffer.digest());
        } else {
            signature.update(i);
            signature.update(j);

            // modulus length
            signature.update((byte) (modulus.length >> 8));
            signature.update((byte) modulus.length);
            signature.update(modulus);

            // generator length
            signature.update((byte) (generator.length >> 8));
            signature.update((byte) (generator.length));
            signature.update(generator);

            // public length
            signature.update((byte) (sPublic.length >> 8));
            signature.update((byte) (sPublic.length));
            signature.update(sPublic);
        }
    }

    @Override
    boolean verifySignature(PublicKey publicKey, byte[] i,
            byte[] j)
            throws GeneralSecurityException {
        if (publicKey != null) {
            keyAlgorithm = publicKey.getAlgorithm();

            // Create the signature only if none exists yet
            if (signature == null) {
                if (keyAlgorithm.equals("RSA")) {
                    if (protocolVersion
                            .compareTo(ProtocolVersion.TLS_1_2) < 0) {
                        signature =
                            SignatureFactory.createRsaSignature(jsafe, false);
                    } else {
                        signature =
                            SignatureFactory.createSignature(sigHashAlgorithm,
                                jsafe);
                    }
                } else if (keyAlgorithm.equals("DSA")) {
                    signature =
                        SignatureFactory.createDsaSignature(tls12HashAlgorithm(),
                            jsafe, false);
                } else if (keyAlgorithm.equals("EC")) {
                    signature =
                        SignatureFactory.createEcdsaSignature(sigHashAlgorithm,
                            jsafe);
                } else {
                    // This should never happen
                    throw new CodecException(
                            "Wrong algorithm in verifySignature()");
                }
            }

            signature.initVerify(publicKey);

            // the call to updateSignature() uses signature
            //  it must be called second to avoid the uninitialized error
            updateSignature(i, j);
            // If the message carried no signature, signatureBytes is null here.
            return signature.verify(signatureBytes);
        }

        // always return true on anonymous kx
        return true;
    }

    public void readFrom(ByteBuffer buffer) {
        readHeader(buffer); // fragment

        // The order of modulus, generator and public value must match writeTo and the length
        // computed in the constructor.
        modulus = LengthCodec.readBytes16(buffer);
        generator = LengthCodec.readBytes16(buffer);
        byte[] sPublic = LengthCodec.readBytes16(buffer);

        dhParams =
            new DHKeyParams(new BigInteger(1,
                    modulus), new BigInteger(1,
                    generator), sPublic, jsafe);

        // calculate bytes used for this key portion
        int fragment =
            2 + modulus.length + 2 + generator.length + 2 + sPublic.length;

        // if more than the fragment and misc. so far (no hash parts)
        if (getLength() - fragment > 0) {
            // is the hash present
            if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
                sigHashAlgorithm =
                    HashAndSignature.fromCodes(
                            buffer.get(), buffer.get());
            }

            signatureBytes = LengthCodec.readBytes16(buffer);
        }

        // Called with true only after a read, and only logs when Debug.verbose is set.
        setConstructed(true);
    }

    public void writeTo(ByteBuffer buffer) {
        writeHeader(buffer); // lengths from fragment

        LengthCodec.writeBytes16(buffer, modulus);
        LengthCodec.writeBytes16(buffer, generator);
        LengthCodec.writeBytes16(buffer, dhParams.getPublicValue());

        // Anonymous exchanges write no hash codes and no signature, only the three DH values.
        if (signatureBytes != null) {
            // write the hash
            if (protocolVersion.getVersionNumber() >= ProtocolVersion.TLS_1_2
                    .getVersionNumber() && (sigHashAlgorithm != null)) {
                buffer.put(sigHashAlgorithm.getHashCode());
                buffer.put(sigHashAlgorithm.getSignatureCode());
            }

            LengthCodec.writeBytes16(buffer, signatureBytes);
        }
    }

    @Override
    PrivateKey getPrivateKey() {
        return dhParams.getPrivateKey();
    }

    @Override
    PublicKey getPublicKey() {
        return dhParams.getPublicKey();
    }

    @Override
    public void setConstructed(boolean isRead) {
    	if (Debug.verbose) {
	        Debug.println((isRead ? "***READ " : "***WRITE ") + "ServerKeyExchange "
	                + "DH");
	        if (sigHashAlgorithm != null)
	        {
	            Debug.println("SignatureHashAlgorithm: " + sigHashAlgorithm.toString());
	        }
	        Debug.println("DH Modulus", modulus, true);
	        Debug.println("DH Base", generator, true);
	        // The public key comes from dhParams, so this needs dhParams to be set first, as
	        // readFrom does before calling this method.
	        Debug.println("DH Public Key", getPublicKey().getEncoded(), true);
	    }
    }
}
