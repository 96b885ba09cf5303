package com.rsa.jsse.engine.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;

import javax.crypto.KeyAgreement;

/**
 * Tells whether elliptic curve keys can be used: the JDK must offer EC keys and ECDH.
 */
public final class EccSupport {

    private static final boolean ECC_SUPPORTED = probe();

    private EccSupport() {
    }

    private static boolean probe() {
        try {
            KeyFactory.getInstance("EC");
            KeyAgreement.getInstance("ECDH");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static boolean isEccSupported() {
        return ECC_SUPPORTED;
    }
}
