package com.rsa.jsse.engine.util;

import com.rsa.jsafe.crypto.PolicyChecker;

/**
 * Utility to allow us to distinguish features in various
 * JVMs or versions.
 */
public final class JavaEnvironment {
    /**
     * Whether we're running on Android or not.
     */
    private static final boolean ANDROID = detectAndroid();

    /**
     * Declared after ANDROID because static fields initialize in textual order, so readSpecVersion
     * sees ANDROID already set.
     */
    private static final double specVersion = readSpecVersion();

    /**
     * Whether the jurisdiction policy has been looked up yet.
     * It is read lazily on the first call to isUnlimitedPolicy().
     */
    private static boolean policyChecked = false;

    /**
     * Whether the unlimited jurisdiction policy is in effect.
     */
    private static boolean unlimitedPolicy;

    private static double readSpecVersion() {
        // Android is treated as specification version 1.6.
        if (ANDROID) {
            return 1.6;
        }
        // Everything else should provide the spec version.
        String spec = System.getProperty("java.specification.version");
        if(spec!=null) {
            // The value is parsed as a number, so "1.8" gives 1.8 and "11" gives 11.0, and both
            // pass isJava15OrLater.
            return Double.parseDouble(spec);
        }
        return 1.1; // unlikely to get here
    }

    private static boolean detectAndroid() {
        try {
            // Only the presence of this class is tested. If it cannot be loaded, the platform is
            // taken as not Android.
            Class.forName("android.app.Activity");
            return true;
        } catch (ClassNotFoundException cnfe) {
            // ignore - the class is missing, so we're not on Android.
        }
        return false;
    }

    private static boolean checkUnlimitedPolicy() {
        return PolicyChecker.getJurisdictionPolicyLevel() == PolicyChecker.JurisdictionPolicyLevel.UNLIMITED;
    }

    /**
     * Indicates whether the configured "java.specification.version" is
     * 1.5 or later. On Android it is taken as 1.6.
     */
    public static boolean isJava15OrLater() {
        return (specVersion) >= (1.5);
    }

    /**
     * Indicates whether the Java system is the "Android" version.
     */
    public static boolean isAndroid() {
        return ANDROID;
    }

    /**
     * Get the value of the unlimited policy.
     * The policy is looked up on the first call and cached afterwards.
     */
    public static boolean isUnlimitedPolicy() {
        // The policy is looked up only on the first call, and that result is reused afterwards.
        if (!policyChecked) {
            unlimitedPolicy = checkUnlimitedPolicy();
            policyChecked = true;
        }
        return unlimitedPolicy;
    }
}
