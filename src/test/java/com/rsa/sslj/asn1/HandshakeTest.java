/*
 * Runs this provider's client and server engines against each other to check two handshake rules:
 * a server that wants client authentication still connects when its trust manager names no
 * issuers, and a second connection between the same contexts resumes the first session. setUp
 * registers the provider under the name RsaJsse and fills SslEngineImplTest.keys, which the
 * SslEngineImplTest helpers read; tearDown removes the provider again.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsse.JsseProvider;

import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Handshake rules of this provider's client and server, run against each other. */
class HandshakeTest {

  @BeforeAll
  static void setUp() throws Exception {
    // Registered so contexts can be looked up by the provider name RsaJsse.
    Security.addProvider(new JsseProvider());
    // Shared static state: the SslEngineImplTest helpers read these keys.
    SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  /** A context whose trust manager accepts any chain and names no trust anchors. */
  private static SSLContext noAnchorsContext() throws Exception {
    // SunX509 comes from whichever installed provider offers it; only the SSLContext must come
    // from this provider.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(SslEngineImplTest.keys, SslEngineImplTest.PASSWORD);
    // Accepts every chain, and its empty issuer list gives the server no certificate authorities
    // to name when it asks for a client certificate.
    TrustManager trustAll = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext ctx = SSLContext.getInstance("TLSv1.2", "RsaJsse");
    ctx.init(kmf.getKeyManagers(), new TrustManager[] { trustAll }, null);
    return ctx;
  }

  @Test
  void wantedClientAuthWithoutTrustAnchorsStillConnects() throws Exception {
    SSLContext ctx = noAnchorsContext();
    SSLEngine server = ctx.createSSLEngine();
    server.setUseClientMode(false);
    server.setWantClientAuth(true);
    SSLEngine client = ctx.createSSLEngine("localhost", 443);
    client.setUseClientMode(true);
    SslEngineImplTest.handshake(client, server);
    // The handshake completes, yet the server holds no verified client certificate.
    assertThrows(SSLPeerUnverifiedException.class, () -> server.getSession().getPeerCertificates());
    byte[] hello = "hello".getBytes("UTF-8");
    assertArrayEquals(hello, SslEngineImplTest.send(client, server, hello));
  }

  @Test
  void secondConnectionResumesTheSession() throws Exception {
    // Both passes use these two contexts, so the second handshake can find the session the first
    // one cached.
    SSLContext serverCtx = SslEngineImplTest.context("RsaJsse");
    SSLContext clientCtx = SslEngineImplTest.context("RsaJsse");
    byte[][] ids = new byte[2][];
    long[][] created = new long[2][];
    for (int i = 0; i < 2; i++) {
      SSLEngine server = serverCtx.createSSLEngine("client", 4000);
      server.setUseClientMode(false);
      // Host and port stay the same in both passes, which is what a client uses to find a session
      // to resume.
      SSLEngine client = clientCtx.createSSLEngine("localhost", 443);
      client.setUseClientMode(true);
      SslEngineImplTest.handshake(client, server);
      assertArrayEquals(client.getSession().getId(), server.getSession().getId());
      ids[i] = client.getSession().getId();
      created[i] = new long[] { client.getSession().getCreationTime(), server.getSession().getCreationTime() };
      byte[] hello = "hello".getBytes("UTF-8");
      assertArrayEquals(hello, SslEngineImplTest.send(server, client, hello));
    }
    // Equal ids on both passes show the second handshake reused the first session.
    assertArrayEquals(ids[0], ids[1]);
    // both sides took their cached session (the abbreviated handshake), so its creation time stands
    assertArrayEquals(created[0], created[1]);
  }
}
