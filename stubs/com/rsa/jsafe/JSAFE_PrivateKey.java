/*
 * Stand-in for the legacy JSAFE private key of Crypto-J (the maker's other product): a JDK PrivateKey,
 * whose "<alg>PrivateKeyBER" key data is its PKCS #8 encoding.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

public class JSAFE_PrivateKey {

    private final PrivateKey key;

    public JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        return new byte[][] { key.getEncoded() };
    }

    /** Software keys only: the key data is the key's PKCS #8 encoding. */
    public String getDevice() {
        return "Java";
    }

    public String[] getSupportedGetFormats() {
        return new String[] { key.getAlgorithm() + "PrivateKeyBER" };
    }

    /** A key from its PKCS #8 encoding, read by the JDK key factory that accepts it. */
    public static JSAFE_PrivateKey getInstance(byte[] data, int offset, String device) throws JSAFE_Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Arrays.copyOfRange(data, offset, data.length));
        for (String algorithm : new String[] { "RSA", "EC", "DSA", "DH" }) {
            try {
                return new JSAFE_PrivateKey(KeyFactory.getInstance(algorithm).generatePrivate(spec));
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        throw new JSAFE_InvalidKeyException("Not a PKCS #8 private key");
    }
}
