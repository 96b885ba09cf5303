package com.rsa.jsse;

import com.rsa.sslj.asn1.SessionCache;

import javax.net.ssl.SSLContext;

/**
 * Provides a framework to integrate an external session cache with an <code>SSLContext</code>. When configured,
 * the server session context of the <code>SSLContext</code> uses the implementing cache.
 */
public abstract class SSLSessionCache {
  /**
   * Error types for the SSLSessionCache interface.
   */
  public enum ErrorType {
    /**
     * These are passed to onError as errorType, which does nothing unless a subclass overrides it.
     */
    INVALID_CONTEXT_ID,
    DER_DECODING_ERROR,
    DER_UNSUPPORTED_VERSION,
    EXTERNAL_CACHE_ERROR
  }

  /**
   * This method saves a session in the external session cache.
   * 
   * @param sessionID
   *          the unique id of the session
   * @param sessionData
   *          the exported session
   */
  public abstract void putSession(byte[] sessionID, byte[] sessionData);

  /**
   * This method returns a session previously stored in the external session cache.
   * 
   * @param sessionID
   *          the unique id of the session
   * @return the exported session or null if not found
   */
  public abstract byte[] getSession(byte[] sessionID);

  /**
   * This method removes a session previously stored in the external session cache.
   * 
   * @param sessionID
   *          the unique id of the session
   */
  public abstract void removeSession(byte[] sessionID);

  /**
   * Error handler to allow host application to respond to errors emitted by the underlying engine.
   * 
   * Note: The default implementation is a no-op.
   * 
   * @param contextID
   *          the configured context ID
   * @param errorType
   *          the type of error
   * @param errorMessage
   *          the error message from the underlying engine
   */
  public void onError(byte[] contextID, ErrorType errorType, String errorMessage) {
    // Provide no-op implementation.
  }

  /**
   * Configures the server session context of the SSL context with <code>contextID</code> and
   * <code>SSLSessionCache</code>.
   * 
   * @param context
   *          the <code>SSLContext</code> in use by the application
   * @param contextID
   *          the id identifying this <code>SSLContext</code>
   * @param sessionCache
   *          the implementation of the <code>SSLSessionCache</code> abstract class
   * @throws IllegalArgumentException
   *           if an argument is null or the <code>SSLContext</code> does not support an external cache
   */
  public static void setExternalSessionCache(SSLContext context, byte[] contextID, SSLSessionCache sessionCache) {
    // Null arguments are rejected with IllegalArgumentException before the context is used.
    // Without this check, a null context would raise a NullPointerException from
    // getServerSessionContext below.
    if (context == null) {
      throw new IllegalArgumentException("SSLContext must not be null.");
    }
    if (contextID == null) {
      throw new IllegalArgumentException("Context ID must not be null.");
    }
    if (sessionCache == null) {
      throw new IllegalArgumentException("SSLSessionCache must not be null.");
    }

    // Only a server session context that implements SessionCache can take an external cache. Any
    // other context is refused with an exception rather than being left unconfigured without
    // notice.
    if (context.getServerSessionContext() instanceof SessionCache) {
      ((SessionCache) context.getServerSessionContext()).configureExternalCache(contextID, sessionCache);
    } else {
      throw new IllegalArgumentException("Unable to attach external SSL session cache, invalid SSLContext instance.");
    }
  }
}
