package com.rsa.jsse.engine.util;

import java.security.Key;

/**
 * Tells keys held by a PKCS#11 device from software keys.
 */
public final class Pkcs11KeyUtil {

    private Pkcs11KeyUtil() {
    }

    public static boolean isPkcs11Key(Key key) {
        return key != null && key.getClass().getName().toUpperCase().indexOf("PKCS11") >= 0;
    }

    public static boolean isPkcs11RsaKey(Key key) {
        return isPkcs11Key(key) && "RSA".equals(key.getAlgorithm());
    }

    public static boolean isPkcs11DsaKey(Key key) {
        return isPkcs11Key(key) && "DSA".equals(key.getAlgorithm());
    }
}
