package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.ArrayClearer;

/**
 * Wipes secret material once it is no longer needed.
 */
public final class SecretWiper {

    private SecretWiper() {
    }

    public static void wipe(byte[] secret) {
        ArrayClearer.clear(secret);
    }
}
