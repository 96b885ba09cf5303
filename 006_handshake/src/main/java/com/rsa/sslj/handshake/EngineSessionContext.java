package com.rsa.sslj.handshake;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.engine.util.ByteArrayKey;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The JSSE provided implementation of a SSL session store.
 * This class implements the javax.net.ssl.SSLSessionContext
 * to manage SSL session information and provide SSL sessions
 * for fast startup of secure connections.
 *
 */
public class EngineSessionContext implements SSLSessionContext {

  /**
   * Timeouts are held in milliseconds, while the SSLSessionContext API uses seconds; this is the
   * factor between them.
   */
  public static final long MILLIS_PER_SECOND = 1000L;
  
  /** The default maximum number of sessions: specify 0 for UNLIMITED or no limit */
  public static final int DEFAULT_CACHE_SIZE = 0;

  /** The value used for non-expiring session timeout */
  public static final long UNLIMITED_TIMEOUT = 0L;

  /**
   * In isExpired this age means a session never expires, but in purgeExpired it means every
   * session is invalidated.
   */
  public static final long UNLIMITED_AGE = 0L;

  /** The default timeout in time millis for sessions: 24 hours */
  public static final long DEFAULT_TIMEOUT = 24L * 60L * 60L * MILLIS_PER_SECOND;

  // whether this SSL session context is enabled
  private boolean enabled = true;

  /** The maximum number of session objects to cache. */
  private int cacheSize;

  /** The expiry time of an SSL session object. (in milliseconds) */
  private long timeout;

  // maps session ids to session objects
  private Map<ByteArrayKey, SslSessionImpl> sessionsById;

  // maps peerKey() to session objects
  private Map<String, SslSessionImpl> sessionsByAddress;

  /**
   * When non-null, sessions are stored only here: the local maps stay unused, eviction and purging
   * do nothing, and several getters throw UnsupportedOperationException.
   */
  private SSLSessionCache externalCache;

  /**
   * Supplies the JCE provider used to rebuild peer certificates when decoding externally cached
   * sessions.
   */
  final FipsJsseConfig provider;

  /**
   * Written into each session before it is stored externally and compared on lookup, so a session
   * stored under a different context id is not resumed here.
   */
  private byte[] contextId;

  // Creates a context using the default configuration.
  public EngineSessionContext() {
    this( FipsJsseConfig.createDefault() );
  }

  public EngineSessionContext(FipsJsseConfig providerToUse) {
    provider = providerToUse;
    // Comes from the javax.net.ssl.sessionCacheSize system property; 0, meaning unlimited, when it
    // is absent, unparseable or negative.
    cacheSize = readCacheSizeProperty();
    timeout = DEFAULT_TIMEOUT;
    sessionsById = new HashMap<ByteArrayKey, SslSessionImpl>();
    sessionsByAddress = new HashMap<String, SslSessionImpl>();
  }

  /**
   * Sets the context id and the external session cache.
   *
   * @param contextId the context id stored with externally cached sessions.
   * @param externalCache the external session cache, or null.
   */
  public synchronized void configure(byte[] contextId,SSLSessionCache externalCache) {
    this.externalCache = externalCache;
    this.contextId = contextId;
  }

  /**
   * Clears the sessions stored in cache to not exceed the specified size.
   *
   * @param maximumEntries the maximum number of entries to
   * retain after cleaning. Zero will clear all the sessions.
   */
  private void evictExcess( int maximumEntries ) {

    if ( externalCache != null ) {
      //deliberately left!
      //Since we would not be storing anything on the cache
    }
    else {
      int numberOfEntries = sessionsById.size();

      // A negative limit, or a map already within the limit, leaves everything in place.
      if ( ( maximumEntries < 0 ) || ( maximumEntries >= numberOfEntries ) ) {
        return;
      }

      // The values are copied first because invalidating a session may change sessionsById while
      // the loops below run.
      SSLSession sessionValues[] = (SSLSession[]) new ArrayList<SslSessionImpl>( sessionsById.values() ).toArray( new SslSessionImpl[sessionsById.size()] );

      if ( Debug.isSessionCache() ) {
        Debug.println( "Exceeded cache limit of: " + this.cacheSize );
      }

      // Sorting uses the sessions' natural ordering; sessions earlier in that order are the ones
      // the second pass keeps.
      Arrays.sort( sessionValues );

      // Remove anything that is expired
      if ( Debug.isSessionCache() ) {
        Debug.println( "removing expired sessions.." );
      }

      // Expired sessions go first, so live sessions are dropped only if removing expired ones was
      // not enough.
      for ( int i = 0; i < sessionValues.length; i++ ) {
        if ( ( sessionValues[i] != null ) && isExpired( sessionValues[i], timeout ) ) {
          sessionValues[i].invalidate();
        }
      }

      // Re-read because the expiry pass may have removed entries.
      numberOfEntries = sessionsById.size();

      // Remove sessions in the sorted order.
      if ( Debug.isSessionCache() ) {
        Debug.println( "removing sessions objs that have not been used recently.." );
      }

      int kept = 0;
      // The containsKey check skips sessions already removed; the first maximumEntries still
      // present are kept and later ones invalidated until the limit is met. With a limit of 2 and
      // four live sessions, the third and fourth in sorted order are invalidated.
      for ( int i = 0; ( i < sessionValues.length ) && ( sessionsById.size() > maximumEntries ); i++ ) {
        if ( ( sessionValues[i] != null ) && sessionsById.containsKey( new ByteArrayKey( sessionValues[i].getId() ) )
                && ( kept++ >= maximumEntries ) ) {
          sessionValues[i].invalidate();
        }
      }

      // Make sure this cleaned up enough :)
      assert sessionsById.size() <= maximumEntries;
    }
  }

  // invalidates sessions older than maximumAge milliseconds, or all sessions for UNLIMITED_AGE
  public synchronized void purgeExpired( long maximumAge ) {
    // Entries held in the external cache are never touched.
    if ( externalCache != null ) {
      //deliberately left!
      //Since we would not be storing anything on the cache
    }
    else {
      if ( Debug.isSessionCache() ) {
        Debug.println( "Purging cache" );
      }

      SSLSession[] sessionValues = (SSLSession[]) new ArrayList<SslSessionImpl>( sessionsById.values() ).toArray( new SslSessionImpl[sessionsById.size()] );

      for ( int i = 0; i < sessionValues.length; i++ ) {
        // UNLIMITED_AGE invalidates every session regardless of its age.
        if ( sessionValues[i] != null &&
                ( ( maximumAge == UNLIMITED_AGE ) || isExpired( sessionValues[i], maximumAge ) ) ) {
          sessionValues[i].invalidate();
        }
      }
    }
  }

  /**
   * Gets a list of the session IDs of all the sessions
   * currently in the the cache. The session IDs are enumerated
   * in no particular order.
   *
   * @return an enumeration of session IDs.
   * @throws UnsupportedOperationException if an external cache is used.
   */
  public synchronized Enumeration getIds() {

    if ( externalCache != null ) {
      throw new UnsupportedOperationException(
          "Get session id list is not supported when using external cache" );
    }
    else {
      Vector ids = new Vector();

      for (ByteArrayKey key : sessionsById.keySet()) {
        // The raw ID bytes of each key are returned.
        ids.add( key.getBytes() );
      }

      return ids.elements();
    }
  }

  /**
   * Gets a reference to a session given the session ID.
   *
   * @param id a session ID as an array of bytes.
   * @return the associated session object, or null if
   * no session with this ID is available.
   */
  public synchronized SSLSession getSession( byte[] id ) {
    // Null or empty IDs never reach either cache.
    if ( id == null || id.length == 0 ) {
      return null;
    }

    if ( externalCache != null ) {
      return lookupExternal( id );
    }
    else {
      SslSessionImpl session = sessionsById.get( new ByteArrayKey( id ) );

      // An expired local session is invalidated on lookup rather than returned.
      if ( session != null && isExpired( session, timeout ) ) {
        session.invalidate();
        return null;
      }

      return session;
    }
  }

  private SSLSession lookupExternal( byte[] id ) {
    byte[] encodedSession;
    try {
      encodedSession = externalCache.getSession( id );

      if ( encodedSession == null ) {
        // It may mean that there is no such an entry in the cache or
        // some sort of an error has been reported to the app.
        return null;
      }
    }
    catch ( Exception e ) {
      // Cache failures are reported to the cache's error hook and treated as a miss; nothing is
      // thrown to the caller.
      reportError(externalCache, id, e, "Unable to get session from the external cache." ,
              SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
      return null;
    }

    SslSessionImpl session;
    try {
      session = SessionCodec.decode( encodedSession, provider );
      // The decoded session is attached to this context before any further checks.
      session.setSessionContext( this );
    }
    catch ( SessionCodec.UnsupportedVersionException e ) {
      String msg = "Unsupported session data version: " + e.version;
      reportError( externalCache, id, e, msg,
              SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION );
      return null;
    }
    catch ( Exception e ) {
      reportError( externalCache, id, e, "Unable to convert der encoded data to session object.",
              SSLSessionCache.ErrorType.DER_DECODING_ERROR );
      return null;
    }

    // The context id travels in the session-ticket field; a session stored under another context
    // id is refused.
    if ( !Arrays.equals( session.getSessionTicket(), contextId ) ) {
      reportError( externalCache, id, null, "Client tried to resume a session which belongs to a different context id.",
              SSLSessionCache.ErrorType.INVALID_CONTEXT_ID );
      return null;
    }

    return session;
  }

  /**
   * e may be null, as for the context id mismatch; onError is called only when a cache is given.
   */
  private static void reportError(SSLSessionCache cache, byte[] id, Exception e, String msg, SSLSessionCache.ErrorType type) {
    StringBuffer buffer = new StringBuffer( msg );
    if (e != null) {
      buffer.append( " Exception : ").append( e.getClass().getName() );
      if (e.getMessage() != null) {
        buffer.append(", ").append( e.getMessage() );
      }
    }

    if (cache != null) {
      cache.onError( id, type, buffer.toString() );
    }

    if ( Debug.isSessionCache() ) {
      Debug.println( buffer.toString(), id, true );
    }
  }

  /**
   * Gets a session given the peer host and port.
   *
   * @param host the destination host name for the session lookup.
   * @param port the destination port number for the session lookup.
   * @return the associated session, or null if
   * no session for this address is available.
   * @throws UnsupportedOperationException if an external cache is used.
   */
  public synchronized SslSessionImpl getSessionByPeer( String host, int port ) {
    if ( externalCache != null ) {
      throw new UnsupportedOperationException(
          "Get session by address is not supported when using external cache" );
    }
    else {
      SslSessionImpl session = null;
      if ( ( host != null ) && ( port >= 0 ) ) {
        session = sessionsByAddress.get( peerKey( host, port ) );
      }

      // isExpired treats a null session as expired, so a missing entry and an expired one both
      // return null.
      if ( !isExpired( session, timeout ) ) {
        return session;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Gets the maximum number of sessions allowed in the cache.
   *
   * @return the cache size limit.
   * @throws UnsupportedOperationException if an external cache is used.
   */
  public synchronized int getSessionCacheSize() {
    if ( externalCache != null ) {
      throw new UnsupportedOperationException(
        "Get session cache size is not supported when using external cache." );
    }
    else {
      return cacheSize;
    }
  }

  /**
   * Gets the maximum time allowed for a session to remain valid.
   *
   * @return the maximum valid life of a session.
   */
  public synchronized int getSessionTimeout() {
    // Truncates to whole seconds: 1,500 ms reads back as 1.
    return (int) (timeout / MILLIS_PER_SECOND);
  }

  public synchronized long getTimeoutMillis() {
    return timeout;
  }

  /**
   * Gets if this SSL session context is enabled.
   *
   * @return true if the context is enabled.
   */
  public synchronized boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the maximum number of sessions allowed in the cache.
   *
   * @param size the desired cache size limit.
   * @throws IllegalArgumentException if the cache size is negative.
   */
  public synchronized void setSessionCacheSize( int size )
          throws IllegalArgumentException {
    // With an external cache the call is ignored without error.
    if ( externalCache != null ) {
      // do nothing, an error message may be needed;
    }
    else if ( size < 0 ) {
      throw new IllegalArgumentException( "Cache Size cannot be negative" );
    }
    else {
      // A size of 0 means unlimited, so no eviction is run for it.
      cacheSize = size;

      // remove excess entries if the cache has grown too big.
      if ( ( cacheSize != 0 ) && ( sessionsById.size() > cacheSize ) ) {
        evictExcess( cacheSize );
      }
    }
  }

  /**
   * Sets the maximum time allowed for a session to remain valid.
   *
   * @param seconds the desired session cache timeout in seconds.
   * @throws IllegalArgumentException if the timeout is negative.
   */
  public synchronized void setSessionTimeout( int seconds )
          throws IllegalArgumentException {
    if ( externalCache != null ) {
      // do nothing, an error message may be needed;
    }
    else if ( seconds < 0 ) {
      throw new IllegalArgumentException( "Session timeout cannot be negative" );
    }
    else {
      // The int is widened to long before multiplying, so large values do not overflow: 300
      // becomes 300,000 ms. 0 equals UNLIMITED_TIMEOUT, so sessions then never expire.
      this.timeout = seconds * MILLIS_PER_SECOND;
    }
  }

  /**
   * Sets the maximum time allowed for a session to remain acceptable in the cache.
   * Beyond the maximum session age cache lookups will not return the session.
   *
   * @param timeoutMillis the desired session timeout in milliseconds.
   */
  public synchronized void setTimeoutMillis( long timeoutMillis ) {
      if ( externalCache != null ) {
        // Deliberately left it, since now we would not be
        // storing any information in the cache
      }
      else {
        timeout = timeoutMillis;
      }
  }

  /**
   * Sets if this SSL session context is enabled.
   * If the context is not enabled, no sessions will be cached.
   *
   * @param set true to enable this session context.
   */
  public synchronized void setEnabled( boolean set ) {
      this.enabled = set;

      // Clear the caches if this context is disabled.
      if ( ( externalCache == null ) && !enabled ) {
        // Disabling empties the local cache, and re-enabling does not bring sessions back;
        // putSession ignores new sessions while disabled.
        evictExcess( 0 );
      }
  }

  /**
   * Removes a session identified by sessionId from the cache.
   * The next search with the same Id should always return null
   *
   * @param sessionId the session ID to be removed.
   */
  public synchronized void removeSession( byte[] sessionId ) {
    if ( externalCache != null ) {
      try {
        externalCache.removeSession( sessionId );
      }
      catch ( Exception e ) {
        reportError(externalCache, sessionId, e, "Unable to remove session from the external cache.",
                SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
      }
    }
    else {
      // Both maps are updated; the address entry is found from the stored session's peer host and
      // port.
      SSLSession session = sessionsById.get( new ByteArrayKey( sessionId ) );
      if ( session != null ) {
        sessionsById.remove( new ByteArrayKey( sessionId ) );
        sessionsByAddress.remove( peerKey( session.getPeerHost(), ( (SslSessionImpl) session ).getPeerPort() ) );
      }
    }
  }

  /**
   * Puts a session into the SSL session context.
   *
   * @param session the session object to cache.
   */
  public synchronized void putSession( SslSessionImpl session ) {
    // Perform some sanity checking
    if ( !enabled || ( session == null ) ) {
      // A disabled context or a null session stores nothing.
      return;
    }

    // We want to be able to lookup this context via our session.
    session.setSessionContext( this );

    if ( externalCache != null ) {
      if ( Debug.isSessionCache() ) {
        Debug.println( "adding session to external session cache, " + session.toString() );
      }

      // Stamped before encoding so lookupExternal can later match it against contextId.
      session.setSessionTicket( this.contextId );

      try {
        externalCache.putSession( session.getId(), SessionCodec.encode( session ) );
      }
      catch ( Exception e ) {
        reportError(externalCache, session.getId(), e, "Unable to store session to the external cache.",
                SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
      }
    }
    else {
      // make sure we haven't exceeded the desired cache size.
      if ( ( cacheSize != 0 ) &&
          ( sessionsById.size() >= cacheSize ) ) {
        // leave room for the new entry we're going to add.
        evictExcess( cacheSize - 1 );
      }

      // The eviction above trims to cacheSize - 1 so the new entry fits: with a limit of 100 and
      // 100 sessions, 99 remain before this one is added.
      if ( Debug.isSessionCache() ) {
        Debug.println( "adding session to session cache, " + session.toString() );
      }

      // Put this session object into the caches
      sessionsById.put( new ByteArrayKey( session.getId() ), session );
      // A session without a peer host, or with a negative port, is reachable by ID only. An
      // existing entry for the same peer is replaced.
      if ( ( session.getPeerHost() != null ) && ( session.getPeerPort() >= 0 ) ) {
        sessionsByAddress.put(
            peerKey( session.getPeerHost(), session.getPeerPort() ),
            session );
      }

    }
  }

  /**
   * Computes a unique lookup/storage key for a host/port pair.
   *
   * @param host the hostname value to use in the key.
   * @param port the port value to use in the key.
   * @return a key for the peer host and port.
   */
  static String peerKey( String host, int port ) {
    // Lowercased so host names differing only in case share an entry: "Example.COM" and 443 give
    // "example.com:443".
    return ( host + ":" + Integer.toString( port ) ).toLowerCase();
  }

  /**
   * Determines if a session has expired.
   *
   * @param session the session object.
   * @param maximumAge the lifetime to allow for the session.
   * @return true if the session has expired.
   */
  static boolean isExpired( SSLSession session, long maximumAge ) {
    // A null session always counts as expired and UNLIMITED_AGE never expires. Expiry starts at
    // the exact instant creation time plus age is reached: created at 10,000 with age 5,000, it is
    // expired from 15,000 on.
    return ( ( session == null ) ||
            ( ( maximumAge != UNLIMITED_AGE ) &&
                    ( ( session.getCreationTime() + maximumAge ) <=
                            System.currentTimeMillis() ) ) );
  }

  /**
   * Sets the initial cache size to the value specified
   * by the javax.net.ssl.sessionCacheSize system property.
   *
   * @return the initial cache size.
   */
  static int readCacheSizeProperty() {
    String sizeStr = System.getProperty( "javax.net.ssl.sessionCacheSize" );
    int result = 0;

    if ( sizeStr != null ) {
      try {
        // A value that does not parse leaves the result at 0.
        result = Integer.parseInt( sizeStr );
      }
      catch ( Exception e ) {
      }

      // Negative values fall back to DEFAULT_CACHE_SIZE, which is 0, meaning unlimited.
      if ( result < 0 ) {
        result = DEFAULT_CACHE_SIZE;
      }
    }

    return result;
  }

}
