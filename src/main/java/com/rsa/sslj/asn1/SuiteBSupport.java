package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;

/**
 * Suite B checks shared by the context, the suite table and the handshake.
 */
final class SuiteBSupport {

    private SuiteBSupport() {
    }

    /**
     * Whether the given mode runs Suite B at any security level.
     */
    static boolean isActive(SuiteBMode mode) {
        return mode != null && mode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE;
    }
}
