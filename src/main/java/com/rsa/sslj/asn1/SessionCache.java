package com.rsa.sslj.asn1;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.engine.util.ByteArrayWrapper;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A cache to hold sessions for future resumption. The cache may also be configured with an external
 * cache in which case it behaves as a pass through for interacting with the external cache
 *
 */
public class SessionCache implements SSLSessionContext {
    /**
     * MILLIS_PER_DAY is 24 * 60 * 60 * 1000 = 86400000, the default session timeout.
     */
    public static final long               MILLIS_PER_SECOND   = 1000;
    public static final int                ZERO_INT            = 0;
    public static final long               ZERO_LONG           = 0;
    public static final long               ZERO_LONG_ALT       = 0;
    public static final long               MILLIS_PER_DAY      = 86400000;

    /**
     * Flag indicating whether the cache is enabled. This defaults to true.
     */
    private boolean                        enabled             = true;

    /**
     * A cacheSize of zero means unlimited: neither setSessionCacheSize nor addSession evicts when
     * it is zero.
     */
    private int                            cacheSize;
    private long                           timeoutMillis;

    /** A mapping from session id to the session */
    private Map<ByteArrayWrapper, SslSession> sessionsById;

    /**
     * A map from host/port address to a session. This is used to look up a session by peer host
     * and port.
     */
    private Map<String, SslSession>          sessionsByAddress;

    /** An optional external cache. */
    private SSLSessionCache                external;

    /**
     * Used to rebuild sessions read from the external cache.
     */
    final CryptoContext                    provider;

    /**
     * A context_id needs to be set for external cache to be able to check whether the resumed
     * session has been established under the context. This is set as the master secret of
     * the session.
     */
    private byte[]                         context_id;

    /**
     * Constructs a cache with the crypto context returned by {@link CryptoContext#create()}
     */
    public SessionCache() {
        this(CryptoContext.create());
    }

    /**
     * Constructs a cache with a provided {@link CryptoContext}
     * 
     * @param provider the crypto context to be used in creating new sessions
     */
    public SessionCache(CryptoContext provider) {
        this.provider = provider;
        cacheSize = defaultCacheSize();
        timeoutMillis = MILLIS_PER_DAY;
        sessionsById = new HashMap<ByteArrayWrapper, SslSession>();
        sessionsByAddress = new HashMap<String, SslSession>();
    }

    /**
     * Configures an external cache to be used by this class and initialize this context's id.
     */
    public void configureExternalCache(byte context_id[], SSLSessionCache external) {
        this.external = external;
        this.context_id = context_id;
    }

    /**
     * Remove sessions from the cache until it reaches the specified size.
     */
    private void evictExcess(int maxSize) {
        // With an external cache the local maps are not used, so there is nothing to trim.
        if (external != null) return; // when using external cache, don't maintain this cache

        int size = sessionsById.size();
        // A negative maxSize counts as unlimited. Example: 10 sessions and maxSize 10 leaves the
        // cache untouched.
        if (maxSize < ZERO_INT || maxSize >= size) return; // under the limit, or "unlimited" size
        // The loops work on a copy, so sessions leaving the map during invalidate() do not disturb
        // them.
        SSLSession[] cache = new ArrayList<SSLSession>(sessionsById.values()).toArray(new SslSession[sessionsById.size()]);

        if (Debug.sessionCache) Debug.println("Exceeded cache limit of: " + cacheSize);

        // The second pass keeps the first maxSize entries in this order, so the natural ordering
        // decides which sessions survive.
        Arrays.sort(cache); // sort using the sessions' natural ordering

        // remove all expired sessions
        if (Debug.sessionCache) Debug.println("removing expired sessions..");

        // Expired sessions go first, so live ones are dropped only if there are still too many.
        for (int i = 0; i < cache.length; i++) {
            // remove a single expired session
            if ((cache[i] != null) && isExpired(cache[i], timeoutMillis)) cache[i].invalidate();
        }

        // then remove down to the max size
        cache = new ArrayList<SSLSession>(sessionsById.values()).toArray(new SslSession[sessionsById.size()]);
        // Taken again because the expired sessions are no longer in the map.
        Arrays.sort(cache);
        size = sessionsById.size();
        if (Debug.sessionCache) Debug.println("removing sessions objs that have not been used recently..");
        // Example: 10 sessions left and maxSize 7 invalidates cache[7] to cache[9], three
        // sessions.
        for (int i = maxSize; i < size; i++)
            cache[i].invalidate(); // sorted, so level off the excess

        // Holds only if invalidate() takes each session out of sessionsById.
        assert sessionsById.size() <= maxSize;
    }

    /**
     * Invalidates the cached sessions older than the given age, or all of them when the age is
     * zero. Does nothing when an external cache is configured.
     */
    public synchronized void purge(long olderThanMillis) {
        if (this.external != null) return;
        if (Debug.sessionCache) Debug.println("Purging cache");

        SSLSession[] cache = new ArrayList<SSLSession>(sessionsById.values()).toArray(new SslSession[sessionsById.size()]);
        for (int i = 0; i < cache.length; i++) {
            // Zero is tested first because isExpired never expires anything at zero age; here zero
            // means purge every session.
            if ((cache[i] != null) && (olderThanMillis == ZERO_LONG || isExpired(cache[i], olderThanMillis))) cache[i].invalidate();
        }
    }

    public synchronized Enumeration getIds() {
        if (this.external != null) { throw new UnsupportedOperationException("Get session id list is not supported when using external cache"); }

        // The ids are copied into a new Vector, so the enumeration does not change when the cache
        // does later.
        Vector ids = new Vector();
        for (Iterator itr = sessionsById.keySet().iterator(); itr.hasNext();) {
            ByteArrayWrapper k = (ByteArrayWrapper)itr.next();
            ids.add(k.getBytes());
        }
        return ids.elements();
    }

    /**
     * Returns the cache entry for a particular session id
     */
    public synchronized SSLSession getSession(byte[] sessionId) {
        // A null or empty id is a miss in both modes and never reaches the external cache.
        if (sessionId == null || sessionId.length == 0) { return null; }

        if (this.external != null) { return loadFromExternalCache(sessionId); }

        SslSession s = sessionsById.get(new ByteArrayWrapper(sessionId));

        // Expired sessions are invalidated on lookup; this check does not wait for a purge.
        if ((s != null) && isExpired(s, timeoutMillis)) {
            s.invalidate();
            s = null;
        }

        return s;
    }

    /**
     * Every failure is reported through onError and turned into null, so callers see it as a cache
     * miss.
     */
    private SSLSession loadFromExternalCache(byte[] sessionId) {
        byte[] der = null;
        SslSession s = null;
        try {
            der = this.external.getSession(sessionId);
        } catch (Exception ex) {
            reportError(this.external, sessionId, ex, "Unable to get session from the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
            return null;
        }

        if (der == null) return null;

        try {
            s = SessionCodec.deserialize(der, provider);
            s.setSessionContext(this);
        } catch (SessionCodec.UnsupportedVersionException e) {
            String msg = "Unsupported session data version: " + e.version;
            reportError(this.external, sessionId, e, msg, SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION);
            return null;
        } catch (Exception ex) {
            reportError(this.external, sessionId, ex, "Unable to convert der encoded data to session object.", SSLSessionCache.ErrorType.DER_DECODING_ERROR);
            return null;
        }

        // A session stored under another context id is refused. Arrays.equals counts two null ids
        // as equal.
        if (!Arrays.equals(s.getContextId(), this.context_id)) {
            reportError(this.external, sessionId, null, "Client tried to resume a session which belongs to a different context id.",
                    SSLSessionCache.ErrorType.INVALID_CONTEXT_ID);
            return null;
        }

        return s;
    }

    private static void reportError(SSLSessionCache external, byte[] sessionId, Exception cause, String message, SSLSessionCache.ErrorType type) {
        StringBuffer buf = new StringBuffer(message);
        // cause may be null, as with the context id mismatch, so only the message is sent then.
        if (cause != null) {
            buf.append(" Exception : ").append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                buf.append(", ").append(cause.getMessage());
            }
        }
        if (external != null) {
            external.onError(sessionId, type, buf.toString());
        }
        if (Debug.sessionCache) {
            Debug.println(buf.toString(), sessionId, true);
        }
    }

    /** Get a session using the host/port. */
    public synchronized SslSession getSessionByAddress(String host, int portNumber) {
        if (this.external != null) { throw new UnsupportedOperationException("Get session by address is not supported when using external cache"); }

        if ((host == null) || (portNumber < ZERO_INT)) { return null; }

        SslSession result = sessionsByAddress.get(addressKey(host, portNumber));
        // isExpired is true for null, so this also covers a miss. An expired entry is hidden here
        // but stays in the maps.
        if (isExpired(result, timeoutMillis)) return null;
        return result;
    }

    /** Get the session cache size */
    public synchronized int getSessionCacheSize() {
        if (this.external != null) { throw new UnsupportedOperationException("Get session cache size is not supported when using external cache."); }

        return cacheSize;
    }

    /** Get the lifetime of a session */
    public synchronized int getSessionTimeout() {
        // Whole seconds, rounded down: 1500 ms gives 1.
        return (int)(timeoutMillis / MILLIS_PER_SECOND);
    }

    public synchronized long getTimeoutMillis() {
        return timeoutMillis;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Trim the cache to the new size. If "newSize" is zero, then the cache size is set to unlimited
     */
    public synchronized void setSessionCacheSize(int newSize) throws IllegalArgumentException {
        if (this.external != null) { return; }
        if (newSize < ZERO_INT) throw new IllegalArgumentException("Cache Size cannot be negative");
        cacheSize = newSize;
        // Zero means unlimited, so no eviction happens then.
        if (cacheSize != ZERO_INT && sessionsById.size() > cacheSize) {
            evictExcess(cacheSize); // evict until the cache has been reduced to the proper size
        }
    }

    /**
     * Set the lifetime of a session in seconds. Note that "getSession()" won't return sessions
     * that have expired regardless of their presence in the cache.
     */
    public synchronized void setSessionTimeout(int lifetimeSeconds) throws IllegalArgumentException {
        if (this.external != null) { return; }
        if (lifetimeSeconds < ZERO_INT) throw new IllegalArgumentException("Session timeout cannot be negative");
        // The int is multiplied by a long constant, so the product is a long and does not overflow
        // int: 86400 s gives 86400000 ms.
        timeoutMillis = lifetimeSeconds * MILLIS_PER_SECOND;
    }

    public synchronized void setTimeoutMillis(long lifetimeMillis) {
        if (this.external != null) { return; }
        // Zero disables expiration, as in isExpired.
        timeoutMillis = lifetimeMillis;
    }

    /** Enable or disable this cache. Defaults to TRUE */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (this.external == null && !this.enabled) {
            // Eviction down to size zero invalidates every local session.
            evictExcess(ZERO_INT);
        }
    }

    /**
     * Remove a specific session from the cache. Used when the session cannot be resumed.
     */
    public synchronized void removeSessionById(byte[] sessionId) {
        if (this.external != null) {
            try {
                this.external.removeSession(sessionId);
            } catch (Exception ex) {
                reportError(this.external, sessionId, ex, "Unable to remove session from the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
            }
        } else {
            SSLSession s = sessionsById.get(new ByteArrayWrapper(sessionId));
            if (s != null) {
                // Both maps are updated. The address key is rebuilt from the session's own peer
                // host and port.
                sessionsById.remove(new ByteArrayWrapper(sessionId));
                sessionsByAddress.remove(addressKey(s.getPeerHost(), ((SslSession)s).getPeerPort()));
            }
        }
    }

    /**
     * Add an established session to the cache to enable resuming with this session. Old sessions
     * may be removed if the cache is exceeding it's maximum size.
     */
    public synchronized void addSession(SslSession s) {
        // A disabled cache drops new sessions without an error.
        if (!enabled || s == null) { return; }

        s.setSessionContext(this);
        if (this.external != null) {
            if (Debug.sessionCache) Debug.println("adding session to external session cache, " + s.toString());
            //the session keeps the context id, so it can be checked on resumption.
            s.setContextId(this.context_id);
            try {
                this.external.putSession(s.getId(), SessionCodec.serialize(s));
            } catch (Exception ex) {
                reportError(this.external, s.getId(), ex, "Unable to store session to the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
            }
        } else {

            // when adding this session; remove any extra sessions that exceed the cache max size
            if (cacheSize != ZERO_INT && sessionsById.size() >= cacheSize && !sessionsById.containsKey(new ByteArrayWrapper(s.getId()))) {
                evictExcess(cacheSize - 1);
            }

            if (Debug.sessionCache) Debug.println("adding session to session cache, " + s.toString());
            sessionsById.put(new ByteArrayWrapper(s.getId()), s);
            // Sessions with no peer host or a negative port can only be found by id.
            if (s.getPeerHost() != null && s.getPeerPort() >= ZERO_INT) {
                sessionsByAddress.put(addressKey(s.getPeerHost(), s.getPeerPort()), s);
            }
        }
    }

    /** Returns the key to the address:port map */
    static String addressKey(String high, int port) {
        // Lowercased so host lookups ignore case: "Host", 443 gives "host:443".
        return (high + ":" + Integer.toString(port)).toLowerCase();
    }

    /**
     * Returns true if the specified session has expired.
     * 
     * @param maxAge maximum age of the session in milliseconds, or zero to disable expiration
     */
    static boolean isExpired(SSLSession s, long maxAge) {
        // Callers depend on null counting as expired.
        if (s == null) return true;
        if (maxAge == ZERO_LONG) return false;

        // Expiry is counted from creation time and includes the boundary: created at 1000 with
        // maxAge 500, the session is expired from 1500 on.
        return s.getCreationTime() + maxAge <= System.currentTimeMillis();
    }

    /** Read the cache size from the system properties */
    static int defaultCacheSize() {
        int result = ZERO_INT;
        String s = System.getProperty("javax.net.ssl.sessionCacheSize");
        if (s != null) {
            try {
                result = Integer.parseInt(s);
            } catch (Exception e) {
            } // swallow exception. Default to zero is fine
            // A value that is not a number, or a negative one, becomes zero, which means
            // unlimited.
            if (result < ZERO_INT) result = ZERO_INT;
        }
        return result;
    }
}
