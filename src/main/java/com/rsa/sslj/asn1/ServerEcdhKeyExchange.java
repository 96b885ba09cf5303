/*
 * Models the server's ECDH key-exchange message, which has two paths. To send, the package
 * constructor generates an ephemeral EC key pair on the chosen curve and encodes its public point.
 * When a private key is given, it also signs the random values and parameters, then records the
 * body length for writeTo. To receive, the public constructor stores only the version and
 * provider, and readFrom fills the curve, point, optional hash/signature pair and signature.
 * verifySignature then checks the received signature. Both directions feed the same bytes to the
 * signer through updateSignature, so those bytes must stay in the same order as the bytes writeTo
 * emits.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Pkcs11KeyUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

public final class ServerEcdhKeyExchange extends KeyExchange {
    /**
     * This byte comes before the curve code both on the wire and in the signed data. readFrom
     * rejects any other value.
     */
    private static final byte NAMED_CURVE_TYPE = 0x03;
    
    private HashAndSignature signatureHash;
    private byte[] signature;
    private JsafeJCE jsafe;
    private NamedCurve namedCurve;
    private KeyPair keyPair;
    private byte[] publicPoint;
    private String keyAlgorithm;
    private Signature signer;
    private ProtocolVersion protocolVersion;
    
    /**
     * Used on the receiving side: every other field stays null until readFrom runs. The version
     * must be set here because readFrom and verifySignature both branch on it.
     */
    public ServerEcdhKeyExchange(ProtocolVersion version, JsafeJCE jsafe) {
        this.jsafe = jsafe;
        this.protocolVersion = version;
    }

    ServerEcdhKeyExchange(NamedCurve curve,
                          SecureRandom rng,
                          byte[] clientRandom,
                          byte[] serverRandom,
                          PrivateKey key,
                          HashAndSignature sigHashPair,
                          JsafeJCE jsafe,
                          ProtocolVersion version,
                          PKCS11SessionParameterSpec[] params)
            throws GeneralSecurityException {

        this.jsafe = jsafe;
        this.namedCurve = curve;
        this.signatureHash = sigHashPair;
        // The key pair is generated first, because publicPoint is derived from its public half and
        // is hashed by updateSignature.
        this.keyPair = ECKeyUtils.generateEcKeyPair(curve, rng, jsafe);
        this.publicPoint =
            ECKeyUtils.encodeEcPoint((ECPublicKey)keyPair.getPublic());
        this.protocolVersion = version;

        // A null key leaves signature null, so no signature is written and none is counted in the
        // length. keyAlgorithm is set before initSigner and updateSignature because both branch on
        // it.
        if (key != null) {
            this.keyAlgorithm = AlgorithmNames.normalize(key.getAlgorithm());
            initSigner(key, params);
            signer.initSign(key, rng);
            updateSignature(clientRandom, serverRandom);
            signature = signer.sign();
        }

        // Body length: curve parameters, public point and optional signature
        int length = 4 + publicPoint.length;
        int extra = signature == null ? 0 : (2 + signature.length);
        // Two more bytes, for the hash and signature codes, are counted only when a pair is given
        // and the version is TLS 1.2 or later.
        if ((signatureHash != null) && 
            (this.protocolVersion.getCode() >= ProtocolVersion.TLS12.getCode())) {
            extra += 2;
        }
        setLength(length + extra);
    }
    
    private void initSigner(PrivateKey privateKey,
                            PKCS11SessionParameterSpec[] params)
            throws GeneralSecurityException {
        
        boolean pkcs11 = false;
        
        // DSA receives the hash pair only at TLS 1.2 or later; before that version it receives
        // null.
        if (keyAlgorithm.equals("DSA")) { 
            pkcs11 = Pkcs11KeyUtil.isPkcs11DsaKey(privateKey);
            signer = SignatureFactory.createDsaSignature(
                protocolVersion.compareTo(ProtocolVersion.TLS12) < 0 ? null : signatureHash, jsafe, pkcs11);
        } else if (keyAlgorithm.equals("RSA")) {
            pkcs11 = Pkcs11KeyUtil.isPkcs11RsaKey(privateKey);
            if (protocolVersion.compareTo(ProtocolVersion.TLS12) < 0) {
                signer = SignatureFactory.createRsaSignature(jsafe, pkcs11);
            } else {                
                // At TLS 1.2 or later, an RSA key held through PKCS#11 is refused with alert 47
                // before any signer is built.
                if (pkcs11) {
                    throw new AlertException(
                            "PKCS11 not supported for TLSv1.2",
                            47);
                }
                signer = SignatureFactory.createSignature(
                    signatureHash, jsafe);
            }
        } else if (keyAlgorithm.equals("EC")) {
            signer = SignatureFactory.createEcdsaSignature(
                signatureHash, jsafe);
        } else {
            throw new RuntimeException("Unexpectedly, privatekey is not an DSA, "
                    + "RSA or ECDSA private key");
        }

        // Only the DSA and RSA branches can set pkcs11, so params must have at least one element
        // only for those key types.
        if (pkcs11) {
            signer.setParameter(params[0]);
        }
    }
    
    /**
     * Gets the ephemeral private key contained in this
     * <code>ServerEcdhKeyExchange</code> message.
     * 
     * @return the private key.
     */
    @Override
    PrivateKey getPrivateKey() {
        return keyPair == null ? null : keyPair.getPrivate();
    }
    
    /**
     * Get the public key contained in this
     * <code>ServerEcdhKeyExchange</code> message.
     * 
     * @return the public key.
     */
    @Override
    PublicKey getPublicKey() {
        // On the receiving side there is no key pair, so the key is rebuilt from the received
        // point and curve. It is null when no point has been read.
        if (keyPair == null) {
            if (publicPoint == null) {
                // Parameters (no public or private) only
                return null;
            }
            
            return ECKeyUtils.decodeEcPublicKey(publicPoint, namedCurve, jsafe);
        }
        
        return keyPair.getPublic();
    }
    
    /**
     * Gets the ephemeral key pair contained in this
     * <code>ServerEcdhKeyExchange</code> message.
     * 
     * @return the public/private key pair.
     */
    KeyPair getKeyPair() {
        return keyPair == null ? null : keyPair;
    }
    
    /**
     * Gets the named curve used by elliptic curve Diffie
     * Hellman key exchange protocol.
     * 
     * @return the named curve.
     */
    NamedCurve getNamedCurve() {
        return namedCurve;
    }
    
    /**
     * Verifies the digital signature for the given client and
     * server random values.
     * 
     * @param key the public key for validation.
     * @param clientRandom the client random bytes.
     * @param serverRandom the server random bytes.
     * @return <code>true</code> if the signature validates,
     *         <code>false</code> otherwise.
     * @throws GeneralSecurityException thrown if an error
     *         occurs computing the result.
     */
    @Override
    boolean verifySignature(final PublicKey key,
                         final byte[] clientRandom,
                         final byte[] serverRandom) throws GeneralSecurityException {
        if (key == null) {
            return true;
        }
        
        // The algorithm name is taken from the key as given. It chooses both the signer and the
        // branch taken in updateSignature.
        this.keyAlgorithm = key.getAlgorithm();
        
        // A signer already built by the constructor is reused. initVerify puts it into verify mode
        // either way.
        if (signer == null) {

            if (this.keyAlgorithm.equals("RSA")) {
                if (protocolVersion.compareTo(ProtocolVersion.TLS12) < 0) {
                    signer = SignatureFactory.createRsaSignature(jsafe, false);
                } else {
                    signer = SignatureFactory.createSignature(
                        signatureHash, jsafe);
                }
            } else if (this.keyAlgorithm.equals("DSA")) {
                signer = SignatureFactory.createDsaSignature(
                    protocolVersion.compareTo(ProtocolVersion.TLS12) < 0 ? null : signatureHash, jsafe, false);
            } else if (this.keyAlgorithm.equals("EC")) {
                signer = SignatureFactory.createEcdsaSignature(signatureHash, jsafe);
            } else {
                throw new CodecException("Wrong algorithm in verifySignature()");
            }
        }
       
        signer.initVerify(key);
        
        updateSignature(clientRandom, serverRandom);
        return signer.verify(signature);
    }
    
    public void readFrom(ByteBuffer input) {
        readHeader(input);
        
        // Only named curves are accepted; any other curve-type byte raises alert 47.
        if (input.get() != NAMED_CURVE_TYPE) {
            throw new AlertException(47);
        }
        
        this.namedCurve = NamedCurve.fromCode(LengthCodec.readUint16(input));
        
        this.publicPoint = LengthCodec.readBytes8(input);
        int pointLength = 4 + publicPoint.length;
        int length = getLength();
        // Any header length beyond the curve and point bytes is taken as signature data. For
        // example, a length of 69 with a 65-byte point leaves 0, so no signature is read.
        if (length - pointLength > 0) {
            // The two code bytes are read, hash first, only at TLS 1.2 or later, in the same order
            // writeTo puts them.
            if (protocolVersion.compareTo(ProtocolVersion.TLS12) >= 0) { 
                this.signatureHash =
                    HashAndSignature.fromCodes(input.get(), input.get());
            }

            this.signature = LengthCodec.readBytes16(input);
        }
    }
    
    public void writeTo(ByteBuffer output) {
        writeHeader(output);
        
        output.put(NAMED_CURVE_TYPE);
        output.put(namedCurve.getEncoded());
        LengthCodec.writeBytes8(output, publicPoint);
        
        // The hash and signature codes are written only when a signature exists and the version is
        // TLS 1.2 or later.
        if (signature != null) {
            if (signatureHash != null && protocolVersion.getCode() >= ProtocolVersion.TLS12.getCode()) { 
                output.put(signatureHash.getHashCode());
                output.put(signatureHash.getSignatureCode());
             }

             LengthCodec.writeBytes16(output, signature);
        }
    }
    
    private void updateSignature(byte[] cRandom, byte[] sRandom)
            throws SignatureException {
        
        // For RSA before TLS 1.2, the bytes are collected in a ByteAccumulator and only its digest
        // reaches the signer. Otherwise the signer takes the bytes directly. The point length is
        // one byte, matching the 8-bit prefix writeTo uses.
        if (keyAlgorithm.equals("RSA") && 
                protocolVersion.compareTo(ProtocolVersion.TLS12) < 0) {
            ByteAccumulator ba = new ByteAccumulator(jsafe, null);
            ba.update(cRandom);
            ba.update(sRandom);
            ba.updateByte(NAMED_CURVE_TYPE);
            ba.update(namedCurve.getEncoded());
            ba.updateByte((byte)publicPoint.length);
            ba.update(publicPoint);
            signer.update(ba.digest());
        } else {
            signer.update(cRandom);
            signer.update(sRandom);
            signer.update(NAMED_CURVE_TYPE);
            signer.update(namedCurve.getEncoded());
            signer.update((byte)publicPoint.length);
            signer.update(publicPoint);
        }
    }

    @Override
    public void setConstructed(boolean read) {
        // Logging runs only in verbose mode. The read flag only chooses the label.
        if (Debug.verbose) {
            Debug.println(
                    (read ? "***READ ": "***WRITE ") + "ServerKeyExchange ECDH");
            
            if (signatureHash != null) {
                Debug.println("SignatureHashAlgorithm: " + 
                        signatureHash.toString());
            }
            
            Debug.println("ECDH NamedCurve : " + namedCurve.getName());
            Debug.println("ECDH PublicPoint", publicPoint, true);
        }
    }
}
