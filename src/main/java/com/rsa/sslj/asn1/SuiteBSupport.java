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

    /**
     * Whether Suite B rules (curve and hash of the credential) apply to the suite in this mode.
     */
    static boolean isSuiteBEnforced(SuiteBMode mode, CipherSuite3 suite) {
        return isActive(mode) && (suite.isSuiteB128Preferred() || suite.isSuiteB192Preferred());
    }
}
