package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * The base of the suite classes: their SSL-J and JSSE names. The key
 * exchange, authentication, cipher and MAC named in the constructor are
 * carried out by the JSSE layer under the JSSE name.
 */
public abstract class CipherSuiteImple extends CipherSuite
{
    private final String name;
    private final String jsseName;

    protected CipherSuiteImple(String name, String jsseName, String keyExchange, String authentication,
                               String cipher, String mac, boolean nullCipher, boolean anonymous,
                               boolean ephemeral, boolean b4)
    {
        this.name = name;
        this.jsseName = jsseName;
    }

    /**
     * Returns the JSSE name made of the prefix ("TLS" or "SSL") and the body.
     */
    static String createJsseName(String prefix, String body)
    {
        return prefix + "_" + body;
    }

    public String getJsseCipherSuiteName(int version)
    {
        return jsseName;
    }

    /**
     * None of these suites is a legacy (SSL 2.0 or export) suite.
     */
    public boolean isLegacy()
    {
        return false;
    }

    /**
     * Returns the SSL-J name of this suite.
     */
    public String toString()
    {
        return name;
    }
}
