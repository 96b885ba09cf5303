package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SessionCacheTest {

  private static SslSession session(SessionCache cache, int id, long lastAccess) {
    SslSession s = SslSession.createWithId(ProtocolVersion.TLS_V1_2.getCode(), CipherSuite3.NULL_SUITE,
        new byte[] { (byte) id }, "host" + id, 443);
    s.setLastAccessedTime(lastAccess);
    cache.addSession(s);
    return s;
  }

  @Test
  void cachesFindsAndInvalidates() {
    SessionCache cache = new SessionCache(CryptoContext.create());
    long now = System.currentTimeMillis();
    SslSession s = session(cache, 1, now);
    assertSame(s, cache.getSession(new byte[] { 1 }));
    assertSame(s, cache.getSessionByAddress("HOST1", 443));
    s.invalidate();
    assertNull(cache.getSession(new byte[] { 1 }));
    assertNull(cache.getSessionByAddress("host1", 443));
  }

  @Test
  void sizeLimitIsKeptWhenAnExpiredSessionIsNotTheOldest() {
    SessionCache cache = new SessionCache(CryptoContext.create());
    cache.setSessionTimeout(3600);
    long now = System.currentTimeMillis();
    session(cache, 0, now);
    session(cache, 1, now - 1000);
    session(cache, 2, now - 2000).setCreationTime(now - 7200 * 1000L);
    session(cache, 3, now - 3000);

    cache.setSessionCacheSize(2);

    assertEquals(2, cache.getSessionCacheSize());
    assertEquals(2, Collections.list(cache.getIds()).size());
    assertNull(cache.getSession(new byte[] { 3 }));
  }
}
