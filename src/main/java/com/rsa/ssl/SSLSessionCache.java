package com.rsa.ssl;

/**
 * An external session cache of the older API: it stores the DER encoded
 * sessions of a server under their session ids. The bridge hands it on to
 * the JSSE layer through an adapter.
 */
public abstract class SSLSessionCache
{
    /**
     * The kinds of error the cache is told about.
     */
    public enum ErrorType
    {
        INVALID_CONTEXT_ID,
        DER_DECODING_ERROR,
        DER_UNSUPPORTED_VERSION,
        EXTERNAL_CACHE_ERROR
    }

    public abstract void putSession(byte[] sessionID, byte[] sessionData);

    public abstract byte[] getSession(byte[] sessionID);

    public abstract void removeSession(byte[] sessionID);

    /**
     * Told when a cached session can't be used; does nothing unless overridden.
     */
    public void onError(byte[] sessionID, ErrorType type, String description)
    {
    }
}
