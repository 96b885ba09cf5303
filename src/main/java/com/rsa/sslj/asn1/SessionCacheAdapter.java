/*
 * Lets a com.rsa.ssl session cache stand in where a com.rsa.jsse session cache is expected.
 * Session lookups, stores and removals go straight to the wrapped cache unchanged, and error
 * reports are first mapped onto the wrapped cache's own error types.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.SSLSessionCache;

/**
 * This class adapts a com.rsa.ssl.SSLSessionCache into a
 * com.rsa.jsse.SSLSessionCache.  Calls are passed on to the wrapped
 * cache and error types are translated as best possible.
 * 
 */
public class SessionCacheAdapter extends SSLSessionCache
{
    /**
     * Receives every call made on this adapter; the adapter keeps no session data of its own.
     */
    private final com.rsa.ssl.SSLSessionCache delegate;
    
    public SessionCacheAdapter(com.rsa.ssl.SSLSessionCache delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void removeSession(byte[] sessionID) {
        delegate.removeSession(sessionID);
    }

    @Override
    public void putSession(byte[] sessionID, byte[] sessionInfo) {
        delegate.putSession(sessionID, sessionInfo);
    }

    @Override
    public byte[] getSession(byte[] sessionID) {
        return delegate.getSession(sessionID);
    }

    @Override
    public void onError(byte[] sessionID, ErrorType type, String description) {
        com.rsa.ssl.SSLSessionCache.ErrorType tkType; 
        if (type == ErrorType.INVALID_CONTEXT_ID) {
            tkType = com.rsa.ssl.SSLSessionCache.ErrorType.INVALID_CONTEXT_ID;
        } else if (type == ErrorType.DER_DECODING_ERROR) {
            tkType = com.rsa.ssl.SSLSessionCache.ErrorType.DER_DECODING_ERROR;
        } else if (type == ErrorType.DER_UNSUPPORTED_VERSION) {
            tkType = com.rsa.ssl.SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION;
        } else {
            tkType = com.rsa.ssl.SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR;
        }
        delegate.onError(sessionID, tkType, description);
    }
    
}
