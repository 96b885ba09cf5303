package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.ArrayClearer;

import java.security.KeyPair;

import javax.security.auth.DestroyFailedException;

/**
 * Wipes secret material once it is no longer needed.
 */
public final class SecretWiper {

    private SecretWiper() {
    }

    public static void wipe(byte[] secret) {
        ArrayClearer.clear(secret);
    }

    /** Destroys the private key of a pair where its provider allows it. */
    public static void wipe(KeyPair pair) {
        try {
            pair.getPrivate().destroy();
        } catch (DestroyFailedException e) {
            // the JDK's own keys cannot be destroyed
        }
    }
}
