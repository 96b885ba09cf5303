/*
 * Elliptic-curve helpers that work through a JsafeJCE provider's "EC" and "ECDH" services.
 * decodePublicKey and encodePoint use the same uncompressed layout: one format byte, then X and Y,
 * each padded to the field's byte length. Failures in generation, decoding and agreement become
 * HandshakeException. The provider-based conversions wrap failures in RuntimeException instead.
 * Keys that are already EC key objects pass through the conversions unchanged.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

// EC key helpers: key generation, point encoding, ECDH and key conversion
public final class ECKeys {
    private ECKeys() {
    }

    public static KeyPair generateKeyPair(EcCurve curve, SecureRandom random, JsafeJCE provider) {
        try {
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
            // The curve serves directly as the parameter spec for the generator.
            kpg.initialize(curve, random);
            return kpg.genKeyPair();
        } catch (GeneralSecurityException e) {
            throw new HandshakeException("Could not generate DH key pairs", e);
        }
    } // generateKeyPair(EcCurve, SecureRandom, JsafeJCE)

    public static PublicKey decodePublicKey(byte[] q, EcCurve curve, JsafeJCE provider) {
        try {
            final KeyFactory kf = KeyFactory.getInstance("EC", provider);
            final int keySize = curve.getCurve().getField().getFieldSize();
            // The field size in bits is rounded up to bytes. A 256-bit field gives (256+7)>>3 =
            // 32, and a 521-bit field gives 66.
            final int coordLength = (keySize + 7) >> 3;

            byte[] tempkey = new byte[coordLength];
            // Byte 0, the format byte, is skipped. X is taken from bytes 1..coordLength and Y from
            // the next coordLength bytes, so q needs 1 + 2*coordLength bytes (65 for a 256-bit
            // field); a shorter array makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(q, 1, tempkey, 0, coordLength);
            // Signum 1 reads the bytes as unsigned, so a coordinate whose first byte is 0x80 or
            // higher stays positive. The temporary buffer can be reused for Y because X has
            // already been converted.
            final BigInteger x = new BigInteger(1, tempkey);
            System.arraycopy(q, coordLength + 1, tempkey, 0, coordLength);
            final BigInteger y = new BigInteger(1, tempkey);

            final ECPoint point = new ECPoint(x, y);
            return kf.generatePublic(new ECPublicKeySpec(point, curve));
        } catch (GeneralSecurityException e) {
            throw new HandshakeException("Could not create EC public key.", e);
        }
    } // decodePublicKey(byte[], EcCurve, JsafeJCE)

    public static byte[] encodePoint(ECPublicKey key) {
        final ECPoint point = key.getW();
        final int bits = key.getParams().getCurve().getField().getFieldSize();
        final int size = (bits + 7) >> 3;

        // toByteArray is two's complement and can add a sign byte, giving 33 bytes for a 32-byte
        // coordinate with its top bit set. Trimming removes that byte and any other leading zeros.
        byte[] x = point.getAffineX().toByteArray();
        byte[] y = point.getAffineY().toByteArray();

        x = BytesUtil.trimLeadingZeros(x);
        y = BytesUtil.trimLeadingZeros(y);
        if (x.length > size || y.length > size) {
            throw new AlertException(47); // illegal_parameter
        }

        // For size 32 the result is 65 bytes: format byte, X in 1..32, Y in 33..64. Each
        // coordinate is right-aligned, so a shorter value is left-padded with the array's zero
        // bytes.
        byte[] encoded = new byte[1 + (size << 1)];
        encoded[0] = 4; // Format of point is uncompressed
        System.arraycopy(x, 0, encoded, 1 + size - x.length, x.length);
        System.arraycopy(y, 0, encoded, encoded.length - y.length, y.length);

        return encoded;
    } // encodePoint(ECPublicKey)

    // Derive the ECDH shared secret
    public static byte[] deriveSecret(PublicKey publicKey, PrivateKey privateKey,
        JsafeJCE provider) {
        try {
            // The raw ECDH secret is returned with no hashing or truncation here.
            final KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new HandshakeException("Error generating secret", e);
        }
    } // deriveSecret(PublicKey, PrivateKey, JsafeJCE)

    public static PublicKey convertPublicKey(PublicKey key, KeyFactory factory)
        throws InvalidKeySpecException {
        // An existing ECPublicKey is returned as is. Any other key is rebuilt from its X.509
        // encoding by the caller's factory.
        if (key instanceof ECPublicKey) {
            return key;
        }

        final byte[] encoded = key.getEncoded();
        return factory.generatePublic(new X509EncodedKeySpec(encoded));
    } // convertPublicKey(PublicKey, KeyFactory)

    public static PrivateKey convertPrivateKey(PrivateKey key, KeyFactory factory)
        throws InvalidKeySpecException {
        // An existing ECPrivateKey is returned as is. Any other key is rebuilt from its PKCS #8
        // encoding.
        if (key instanceof ECPrivateKey) {
            return key;
        }

        final byte[] encoded = key.getEncoded();
        return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
    } // convertPrivateKey(PrivateKey, KeyFactory)

    /**
     * Same conversion as the factory overload, but it creates its own EC KeyFactory from the
     * provider and turns checked failures into RuntimeException, so callers need no throws clause.
     */
    public static PrivateKey convertPrivateKey(PrivateKey key, JsafeJCE provider) {
        if (key instanceof ECPrivateKey) {
            return key;
        }

        try {
            final KeyFactory factory = KeyFactory.getInstance("EC", provider);
            final byte[] encoded = key.getEncoded();
            return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    } // convertPrivateKey(PrivateKey, JsafeJCE)

    /**
     * Public-key counterpart of the provider overload above, using the X.509 encoding.
     */
    public static PublicKey convertPublicKey(PublicKey key, JsafeJCE provider) {
        if (key instanceof ECPublicKey) {
            return key;
        }

        try {
            final KeyFactory factory = KeyFactory.getInstance("EC", provider);
            final byte[] encoded = key.getEncoded();
            return factory.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    } // convertPublicKey(PublicKey, JsafeJCE)
} // class ECKeys
