/*
 * Tests the server-side session cache of this provider's contexts. Through real handshakes, it
 * checks a cache limited to one session by the javax.net.ssl.sessionCacheSize property, along with
 * resumption, invalidation and timeout. It also checks shrinking a SessionCache that holds an
 * expired session. The handshake helpers and the shared key store come from SslEngineImplTest, and
 * setUp fills that key store before any context is built.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rsa.jsse.JsseProvider;

import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionCacheTest {

  @BeforeAll
  static void setUp() throws Exception {
    Security.addProvider(new JsseProvider());
    SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  /**
   * Builds a TLS 1.2 session whose one-byte id and host name both come from id, and backdates its
   * last access time before adding it, so the tests choose which session counts as least recently
   * used.
   */
  private static SslSession session(SessionCache cache, int id, long lastAccess) {
    SslSession s = SslSession.createWithId(ProtocolVersion.TLS_V1_2.getCode(), CipherSuite3.NULL_SUITE,
        new byte[] { (byte) id }, "host" + id, 443);
    s.setLastAccessedTime(lastAccess);
    cache.addSession(s);
    return s;
  }

  /** One handshake of the client context with the server context; returns the server's session. */
  private static SSLSession connect(SSLContext serverCtx, SSLContext clientCtx) throws Exception {
    SSLEngine server = serverCtx.createSSLEngine("client", 4000);
    server.setUseClientMode(false);
    SSLEngine client = clientCtx.createSSLEngine("localhost", 443);
    client.setUseClientMode(true);
    SslEngineImplTest.handshake(client, server);
    // Both ids are compared after every handshake, so the returned id tells whether the server
    // resumed the offered session or made a new one.
    assertArrayEquals(client.getSession().getId(), server.getSession().getId());
    return server.getSession();
  }

  @Test
  void cacheOfOneKeepsTheNewestAndDropsInvalidatedAndTimedOutSessions() throws Exception {
    // The size is taken when the context is built, as the assertion after the property is cleared
    // shows; clearing it in finally keeps later contexts at the default size.
    System.setProperty("javax.net.ssl.sessionCacheSize", "1");
    SSLContext serverCtx;
    try {
      serverCtx = SslEngineImplTest.context("RsaJsse");
    } finally {
      System.clearProperty("javax.net.ssl.sessionCacheSize");
    }
    SSLSessionContext cache = serverCtx.getServerSessionContext();
    assertEquals(1, cache.getSessionCacheSize());
    SSLContext clientA = SslEngineImplTest.context("RsaJsse");
    SSLContext clientB = SslEngineImplTest.context("RsaJsse");

    byte[] a = connect(serverCtx, clientA).getId();
    for (int i = 0; i < 2; i++) { // resuming the one cached session keeps it
      assertArrayEquals(a, connect(serverCtx, clientA).getId());
    }
    // The second client context has no session to offer, so B is new, and with room for one the
    // cache keeps only B.
    SSLSession b = connect(serverCtx, clientB);
    List<byte[]> ids = Collections.list(cache.getIds());
    assertEquals(1, ids.size());
    assertArrayEquals(b.getId(), ids.get(0));
    assertNull(cache.getSession(a));
    SSLSession c = connect(serverCtx, clientA); // a new session, which drops B's
    assertFalse(Arrays.equals(a, c.getId()));

    c.invalidate(); // the client still offers it: the server must not resume it
    SSLSession d = connect(serverCtx, clientA);
    assertFalse(Arrays.equals(c.getId(), d.getId()));

    cache.setSessionTimeout(60); // nor a session older than the timeout
    ((SslSession) d).setCreationTime(d.getCreationTime() - 61000);
    assertFalse(Arrays.equals(d.getId(), connect(serverCtx, clientA).getId()));
  }

  @Test
  void sizeLimitIsKeptWhenAnExpiredSessionIsNotTheOldest() {
    SessionCache cache = new SessionCache(CryptoContext.create());
    cache.setSessionTimeout(3600);
    long now = System.currentTimeMillis();
    // Last access runs from newest (0) to oldest (3); only session 2 was created 7200 s ago, twice
    // the 3600 s timeout, so it is expired though not the least recently used.
    session(cache, 0, now);
    session(cache, 1, now - 1000);
    session(cache, 2, now - 2000).setCreationTime(now - 7200 * 1000L);
    session(cache, 3, now - 3000);

    // Shrinking to two must leave exactly two: dropping only the expired session 2 would leave
    // three, so session 3, the oldest by access, has to go too.
    cache.setSessionCacheSize(2);

    assertEquals(2, cache.getSessionCacheSize());
    assertEquals(2, Collections.list(cache.getIds()).size());
    assertNull(cache.getSession(new byte[] { 3 }));
  }
}
