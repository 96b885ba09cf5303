/*
 * Stand-in for Crypto-J's PolicyChecker (the maker's other product): reports the JDK's
 * jurisdiction policy for this module's ciphers.
 */
package com.rsa.jsafe.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public final class PolicyChecker {

    public enum JurisdictionPolicyLevel { LIMITED, UNLIMITED }

    private PolicyChecker() {
    }

    public static JurisdictionPolicyLevel getJurisdictionPolicyLevel() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE
                ? JurisdictionPolicyLevel.UNLIMITED : JurisdictionPolicyLevel.LIMITED;
        } catch (NoSuchAlgorithmException e) {
            return JurisdictionPolicyLevel.LIMITED;
        }
    }
}
