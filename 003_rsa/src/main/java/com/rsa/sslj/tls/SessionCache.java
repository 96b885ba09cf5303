/*
 * Keeps resumable sessions in two maps, one keyed by session id and one by lowercase "host:port",
 * and serves lookups that treat expired sessions as missing. Eviction and purging remove sessions
 * by invalidating them: the session attached to this cache then calls removeSession, which drops
 * both entries. cacheSize bounds the count, with 0 meaning no limit. Sessions expire a fixed time
 * after creation unless the timeout is 0.
 */
package com.rsa.sslj.tls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public class SessionCache
    implements SSLSessionContext
{

  public SessionCache()
  {
    enabled = true;
    cacheSize = readCacheSizeProperty();
    // With this timeout, getSessionTimeout reports 86400 seconds.
    timeoutMillis = 0x5265c00L;
    sessionsById = new HashMap();
    sessionsByHostPort = new HashMap();
  }

  /**
   * Called only from synchronized methods. It first invalidates expired sessions, then re-reads
   * what is left, sorts it most recently accessed first, and invalidates everything from index
   * maxSize onward. For example, maxSize 2 with five live sessions keeps the two most recently
   * accessed.
   */
  private void evictSessions(int maxSize)
  {
    int size = sessionsById.size();
    if(maxSize < 0 || maxSize >= size)
      return;
    List values = new ArrayList(sessionsById.values());
    SSLSession sessions[] = (SSLSession[])values.toArray(new SSLSessionImpl[sessionsById.size()]);
    if(SslDebug.sessionCacheTrace)
      SslDebug.log((new StringBuffer()).append("Exceeded cache limit of: ").append(cacheSize).toString());
    // most recently used sessions come first
    Arrays.sort(sessions);
    if(SslDebug.sessionCacheTrace)
      SslDebug.log("removing expired sessions..");
    for(int i = 0; i < sessions.length; i++)
      if(sessions[i] != null && isExpired(sessions[i], timeoutMillis))
        sessions[i].invalidate();

    // A recount is needed because each invalidate in the first pass removed its entry from the
    // map.
    size = sessionsById.size();
    sessions = (SSLSession[])new ArrayList(sessionsById.values()).toArray(new SSLSessionImpl[size]);
    Arrays.sort(sessions);
    if(SslDebug.sessionCacheTrace)
      SslDebug.log("removing sessions objs that have not been used recently..");
    for(int i = maxSize; i < size; i++)
      sessions[i].invalidate();

    assert sessionsById.size() <= maxSize;
  }

  public synchronized void purgeOlderThan(long age)
  {
    List values = new ArrayList(sessionsById.values());
    SSLSession sessions[] = (SSLSession[])values.toArray(new SSLSessionImpl[sessionsById.size()]);
    if(SslDebug.sessionCacheTrace)
      SslDebug.log("Purging cache");
    // An age of 0 invalidates every session; otherwise only sessions whose creation time plus age
    // has passed are invalidated.
    for(int i = 0; i < sessions.length; i++)
      if(sessions[i] != null && (age == 0L || isExpired(sessions[i], age)))
        sessions[i].invalidate();

  }

  public synchronized Enumeration getIds()
  {
    List keys = new ArrayList(sessionsById.keySet());
    Vector validIds = new Vector(keys.size());
    // getSession invalidates expired sessions while checking them, so listing ids also prunes the
    // cache. The keys are copied first so those removals do not disturb the loop.
    SessionKey sessionKeys[] = (SessionKey[])keys.toArray(new SessionKey[keys.size()]);
    for(int i = 0; i < sessionKeys.length; i++)
      if(getSession(sessionKeys[i].getBytes()) != null)
        validIds.add(sessionKeys[i].getBytes());

    return validIds.elements();
  }

  public synchronized SSLSession getSession(byte id[])
  {
    SSLSessionImpl session = (SSLSessionImpl)sessionsById.get(new SessionKey(id));
    // The expired session is invalidated, which removes it from both maps, and is reported as
    // absent.
    if(session != null && isExpired(session, timeoutMillis))
    {
      session.invalidate();
      return null;
    } else
    {
      return session;
    }
  }

  public synchronized SSLSessionImpl getSessionByHost(String host, int port)
  {
    if(host == null || port < 0)
      return null;
    SSLSessionImpl session = (SSLSessionImpl)sessionsByHostPort.get(hostPortKey(host, port));
    // Unlike getSession, an expired session found by host and port is reported as absent but left
    // in the cache.
    return isExpired(session, timeoutMillis) ? null : session;
  }

  public synchronized int getSessionCacheSize()
  {
    return cacheSize;
  }

  synchronized int size()
  {
    return sessionsById.size();
  }

  public synchronized int getSessionTimeout()
  {
    return (int)(timeoutMillis / 1000L);
  }

  public synchronized long getTimeoutMillis()
  {
    return timeoutMillis;
  }

  public synchronized boolean isEnabled()
  {
    return enabled;
  }

  public synchronized void setSessionCacheSize(int maxSize)
      throws IllegalArgumentException
  {
    if(maxSize < 0)
    {
      throw new IllegalArgumentException("Cache Size cannot be negative");
    } else
    {
      cacheSize = maxSize;
      // A size of 0 lifts the limit, so nothing is evicted; otherwise any excess is evicted at
      // once.
      if(cacheSize != 0 && sessionsById.size() > cacheSize)
        evictSessions(cacheSize);
      return;
    }
  }

  public synchronized void setSessionTimeout(int seconds)
      throws IllegalArgumentException
  {
    if(seconds < 0)
      throw new IllegalArgumentException("Session timeout cannot be negative");
    else
      timeoutMillis = (long)seconds * 1000L;
  }

  public synchronized void setTimeoutMillis(long timeoutMillis)
  {
    this.timeoutMillis = timeoutMillis;
  }

  public synchronized void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    // Disabling invalidates every cached session, and addSession ignores new ones until the cache
    // is enabled again.
    if(!this.enabled)
      evictSessions(0);
  }

  public synchronized void removeSession(byte id[])
  {
    SSLSession session = (SSLSession)sessionsById.get(new SessionKey(id));
    if(session != null)
    {
      sessionsById.remove(new SessionKey(id));
      sessionsByHostPort.remove(hostPortKey(session.getPeerHost(), ((SSLSessionImpl)session).getPeerPort()));
    }
  }

  public synchronized void addSession(SSLSessionImpl session)
  {
    if(!enabled)
      return;
    // A full cache is trimmed to one below its limit: a limit of 10 holding 10 sessions drops to
    // 9, then holds 10 after the put.
    if(cacheSize != 0 && sessionsById.size() >= cacheSize)
      evictSessions(cacheSize - 1);
    if(SslDebug.sessionCacheTrace)
      SslDebug.log((new StringBuffer()).append("adding session to session cache, ").append(session.toString()).toString());
    sessionsById.put(new SessionKey(session.getId()), session);
    // Sessions without a host or with a negative port are reachable by id only.
    if(session.getPeerHost() != null && session.getPeerPort() >= 0)
      sessionsByHostPort.put(hostPortKey(session.getPeerHost(), session.getPeerPort()), session);
    session.attachContext(this);
  }

  static String hostPortKey(String host, int port)
  {
    // For example, "Server.Local" with 443 gives "server.local:443", so host lookups ignore case.
    return (new StringBuffer()).append(host).append(":").append(Integer.toString(port)).toString().toLowerCase();
  }

  // A missing session counts as expired; a timeout of 0 never expires.
  static boolean isExpired(SSLSession session, long timeoutMillis)
  {
    // For example, a session created at 1000 with a timeout of 500 counts as expired from 1500
    // onward.
    return session == null || timeoutMillis != 0L && session.getCreationTime() + timeoutMillis <= System.currentTimeMillis();
  }

  static int readCacheSizeProperty()
  {
    String value = System.getProperty("javax.net.ssl.sessionCacheSize");
    int cacheSize = 0;
    if(value != null)
    {
      try
      {
        cacheSize = Integer.parseInt(value);
      }
      catch(Exception exception) { }
      finally
      {
        // An unparsable value or a negative one leaves 0, meaning no limit: "abc" and "-5" both
        // give 0.
        if(cacheSize < 0)
          cacheSize = 0;
      }
    }
    return cacheSize;
  }

  private boolean enabled;
  private int cacheSize;
  private long timeoutMillis;
  private Map sessionsById;
  private Map sessionsByHostPort;
  public static final int DEFAULT_CACHE_SIZE = 0;
  public static final long NO_EXPIRATION = 0L;
  public static final long UNLIMITED_TIME = 0L;
  public static final long DEFAULT_TIMEOUT_MILLIS = 0x5265c00L;
  public static final long MILLIS_PER_SECOND = 1000L;

}
