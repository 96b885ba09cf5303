package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.SslUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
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

/**
 * Static helpers for EC keys: point encoding and decoding, ECDH agreement, and conversion to the
 * provider's EC key types. The class cannot be instantiated.
 */
public final class EcKeyUtil {

    private EcKeyUtil() {
    }

    public static KeyPair generateKeyPair(CurveType curve, SecureRandom random, byte[] seed,
                                          JsafeJCE jsafeJCE) {
        try {
            // Key pairs come from KeyPairCache under the curve's string form and algorithm "EC".
            // Checked failures come back as an unchecked CryptoException.
            return KeyPairCache.getKeyPair(curve.toString(), "EC", jsafeJCE, curve, random, seed);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not generate DH key pairs", e);
        }
    }

    /**
     * Decodes an uncompressed point encoding into a public key on the given curve.
     * The leading format byte is skipped.
     *
     * @param encoding  Point encoding.
     * @param curveType Curve of the key.
     * @param jsafeJCE  Provider.
     * @return The public key.
     */
    public static PublicKey decodePublicKey(byte[] encoding, CurveType curveType, JsafeJCE jsafeJCE) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", jsafeJCE);
            // Coordinate length is the field size rounded up to whole bytes. For example, 256 bits
            // gives 32 and 521 bits gives 66.
            int xyLen = (curveType.getCurve().getField().getFieldSize() + 7) >> 3;
            byte[] xb = new byte[xyLen];
            byte[] yb = new byte[xyLen];
            // The format byte at index 0 is not inspected. Input shorter than 1 + 2 * xyLen makes
            // arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(encoding, 1, xb, 0, xyLen);
            System.arraycopy(encoding, 1 + xyLen, yb, 0, xyLen);
            // Signum 1 reads the bytes as unsigned, so a coordinate with a high first byte does
            // not turn negative.
            ECPoint point = new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));
            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, curveType);
            return keyFactory.generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not create EC public key.", e);
        }
    }

    /**
     * Encodes the public key as an uncompressed point: 0x04 followed by X and Y,
     * each padded to the field size.
     *
     * @param key EC public key.
     * @return The point encoding.
     */
    public static byte[] encodePoint(ECPublicKey key) {
        ECPoint point = key.getW();
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) >> 3;
        // toByteArray may add a sign byte. Stripping leading zeros gives the bare magnitude before
        // padding.
        byte[] xb = SslUtil.stripLeadingZeros(point.getAffineX().toByteArray());
        byte[] yb = SslUtil.stripLeadingZeros(point.getAffineY().toByteArray());
        // A coordinate wider than the field cannot fit its slot.
        if (xb.length > size || yb.length > size) {
            // illegal_parameter alert
            throw new AlertException(47);
        }
        // One format byte plus two coordinate slots, e.g. 1 + 2 * 32 = 65 bytes for a 256-bit
        // field.
        byte[] encoded = new byte[1 + (size << 1)];
        encoded[0] = 0x04;
        // Copies are right-aligned, so a shorter coordinate is left-padded by the zeros already in
        // the array.
        System.arraycopy(xb, 0, encoded, 1 + size - xb.length, xb.length);
        System.arraycopy(yb, 0, encoded, encoded.length - yb.length, yb.length);
        return encoded;
    }

    /**
     * Generate the shared secret.
     */
    public static byte[] deriveSharedSecret(PublicKey publicKey, PrivateKey privateKey, JsafeJCE jsafeJCE) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH", jsafeJCE);
            ka.init(privateKey);
            // ECDH takes a single peer key, so this is also the last phase.
            ka.doPhase(publicKey, true);
            return ka.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Error generating secret", e);
        }
    }

    /**
     * Ensure we have an ECPublicKey.  Coerce the incoming public key if necessary
     * into an ECPublicKey.
     *
     * @throws InvalidKeySpecException If the key cannot be converted.
     */
    public static PublicKey toEcPublicKey(PublicKey publicKey, KeyFactory keyFactory)
            throws InvalidKeySpecException {
        // A key that is already EC is returned as is. Any other key is rebuilt from its X.509
        // encoding, and failures propagate as InvalidKeySpecException.
        if (publicKey instanceof ECPublicKey) {
            return publicKey;
        }
        byte[] encoded = publicKey.getEncoded();
        X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(encoded);
        return keyFactory.generatePublic(encodedKeySpec);
    }

    /**
     * Ensure we have an ECPrivateKey.  Coerce the incoming private key if necessary
     * into an ECPrivateKey.
     *
     * @throws InvalidKeySpecException If the key cannot be converted.
     */
    public static PrivateKey toEcPrivateKey(PrivateKey privateKey, KeyFactory keyFactory)
            throws InvalidKeySpecException {
        // A key that is already EC is returned as is. Any other key is rebuilt from its PKCS#8
        // encoding.
        if (privateKey instanceof ECPrivateKey) {
            return privateKey;
        }
        byte[] encoded = privateKey.getEncoded();
        PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(encoded);
        return keyFactory.generatePrivate(encodedKeySpec);
    }

    /**
     * Same as the KeyFactory overload, but this one builds its own EC factory and wraps any
     * failure in RuntimeException.
     */
    public static PrivateKey toEcPrivateKey(PrivateKey privateKey, JsafeJCE jsafeJCE) {
        if (privateKey instanceof ECPrivateKey) {
            return privateKey;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", jsafeJCE);
            byte[] encoded = privateKey.getEncoded();
            PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(encoded);
            return keyFactory.generatePrivate(encodedKeySpec);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the KeyFactory overload, but this one builds its own EC factory and wraps any
     * failure in RuntimeException.
     */
    public static PublicKey toEcPublicKey(PublicKey publicKey, JsafeJCE jsafeJCE) {
        if (publicKey instanceof ECPublicKey) {
            return publicKey;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", jsafeJCE);
            byte[] encoded = publicKey.getEncoded();
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(encoded);
            return keyFactory.generatePublic(encodedKeySpec);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
