package com.rsa.ssl;

/**
 * A cipher suite of the older SSL-J API. The suite classes in
 * {@link com.rsa.ssl.ciphers} give their SSL-J name ({@link #toString()})
 * and the JSSE name the bridge enables on JSSE sockets.
 */
public abstract class CipherSuite
{
    /**
     * Returns the JSSE name of this suite for the given protocol version.
     *
     * @param version the protocol version code (0x0301 for TLS 1.0), or 0
     */
    public abstract String getJsseCipherSuiteName(int version);

    /**
     * Returns whether this is a legacy suite, which the JSSE layer leaves out.
     */
    public abstract boolean isLegacy();
}
