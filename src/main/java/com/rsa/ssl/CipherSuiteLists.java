/*
 * Builds one map at class load, from each listed suite's JSSE name to its shared instance, and
 * answers name lookups from it. Only suites in ALL can be found, and an unknown name fails with an
 * exception rather than returning null.
 */
package com.rsa.ssl;

import com.rsa.ssl.ciphers.*;

import java.util.HashMap;
import java.util.Map;

/**
 * The cipher suites of the older API, looked up by their JSSE names.
 */
public final class CipherSuiteLists
{
    /**
     * Order here does not affect lookup, but if two entries reported the same JSSE name, the later
     * one would replace the earlier in the map.
     */
    private static final CipherSuite[] ALL = {
        ECDHE_ECDSA_With_AES_128_CBC_SHA256.INSTANCE, ECDHE_ECDSA_With_AES_128_GCM_SHA256.INSTANCE,
        ECDHE_ECDSA_With_AES_256_CBC_SHA.INSTANCE, ECDHE_ECDSA_With_AES_256_CBC_SHA384.INSTANCE,
        ECDHE_ECDSA_With_AES_256_GCM_SHA384.INSTANCE, ECDHE_ECDSA_With_Null_SHA.INSTANCE,
        ECDHE_ECDSA_With_RC4_128_SHA.INSTANCE, ECDHE_RSA_With_3DES_EDE_CBC_SHA.INSTANCE,
        ECDHE_RSA_With_AES_128_CBC_SHA.INSTANCE, ECDHE_RSA_With_AES_128_CBC_SHA256.INSTANCE,
        ECDHE_RSA_With_AES_128_GCM_SHA256.INSTANCE, ECDHE_RSA_With_AES_256_CBC_SHA.INSTANCE,
        ECDHE_RSA_With_AES_256_CBC_SHA384.INSTANCE, ECDHE_RSA_With_AES_256_GCM_SHA384.INSTANCE,
        ECDHE_RSA_With_Null_SHA.INSTANCE, ECDHE_RSA_With_RC4_128_SHA.INSTANCE,
        ECDH_Anon_With_3DES_EDE_CBC_SHA.INSTANCE, ECDH_Anon_With_AES_128_CBC_SHA.INSTANCE,
        ECDH_Anon_With_AES_256_CBC_SHA.INSTANCE, ECDH_Anon_With_Null_SHA.INSTANCE,
        ECDH_Anon_With_RC4_128_SHA.INSTANCE, ECDH_ECDSA_With_3DES_EDE_CBC_SHA.INSTANCE,
        ECDH_ECDSA_With_AES_128_CBC_SHA.INSTANCE, ECDH_ECDSA_With_AES_128_CBC_SHA256.INSTANCE,
        ECDH_ECDSA_With_AES_128_GCM_SHA256.INSTANCE, Null_With_Null_Null.INSTANCE
    };

    private static final Map<String, CipherSuite> BY_JSSE_NAME = new HashMap<String, CipherSuite>();

    static
    {
        for (int i = 0; i < ALL.length; i++)
        {
            // For suites built on CipherSuiteImple the version argument is ignored; e.g.
            // Null_With_Null_Null is keyed as "SSL" + "_" + "NULL_WITH_NULL_NULL", giving
            // "SSL_NULL_WITH_NULL_NULL".
            BY_JSSE_NAME.put(ALL[i].getJsseCipherSuiteName(0), ALL[i]);
        }
    }

    private CipherSuiteLists()
    {
    }

    /**
     * Returns the suite with the given JSSE name.
     *
     * @throws IllegalArgumentException if no suite has that name
     */
    public static CipherSuite getCipherSuite(String jsseName)
    {
        // The match is exact and case-sensitive; a null name also finds nothing and ends in the
        // exception below.
        CipherSuite suite = BY_JSSE_NAME.get(jsseName);
        if (suite == null)
        {
            throw new IllegalArgumentException("Unknown cipher suite: " + jsseName);
        }
        return suite;
    }
}
