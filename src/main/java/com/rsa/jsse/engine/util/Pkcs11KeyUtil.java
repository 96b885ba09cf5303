package com.rsa.jsse.engine.util;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Utility class to check whether the secret value of a private key
 * can be read through its interface.
 */
public final class Pkcs11KeyUtil {

    // a key held by a PKCS#11 device, told by its class
    public static boolean isPkcs11Key(Key key) {
        return key != null && key.getClass().getName().toUpperCase().indexOf("PKCS11") >= 0;
    }

    public static boolean isPkcs11RsaKey(PrivateKey pk) {
        if (!(pk instanceof RSAPrivateKey)) {
            throw new RuntimeException("Unexpectedly, privatekey is not an RSA private key");
        }
        RSAPrivateKey rpk = (RSAPrivateKey)pk;
        try {
            rpk.getPrivateExponent();
        } catch (Exception e) {
            return true;
        }
        return false;

    }

    public static boolean isPkcs11DsaKey(PrivateKey pk) {
        if (!(pk instanceof DSAPrivateKey)) {
            throw new RuntimeException("Unexpectedly, privatekey is not an DSA private key");
        }
        DSAPrivateKey dpk = (DSAPrivateKey)pk;
        try {
            dpk.getX();
        } catch (Exception e) {
            return true;
        }
        return false;
    }
}
