/*
 * Tests this provider's SSLContext in four states: an uninitialized instance, the session contexts
 * and protocols of an initialized one, the JVM default context built from the javax.net.ssl key
 * and trust store properties, and re-initialization with no key managers. setUp registers the
 * provider first and fills the key store shared through SslEngineImplTest.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SslContextSpiTest {

  @BeforeAll
  static void setUp() throws Exception {
    // first in the list, so that SSLContext.getDefault() finds this provider's "Default"
    Security.insertProviderAt(new JsseProvider(), 1);
    SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  @Test
  void tlsContextByNameOffersEachVersion() throws Exception {
    SSLContext fresh = SSLContext.getInstance("TLS", "RsaJsse");
    assertThrows(IllegalStateException.class, () -> fresh.getSocketFactory());
    SSLContext ctx = SslEngineImplTest.context("RsaJsse");
    assertSame(Security.getProvider("RsaJsse"), ctx.getProvider());
    assertTrue(ctx.getServerSessionContext() instanceof SessionCache);
    assertTrue(ctx.getClientSessionContext() instanceof SessionCache);
    List<String> versions = Arrays.asList(ctx.createSSLEngine().getSupportedProtocols());
    // Every version the engine tests run on, SSLv3 included, must be among the engine's supported
    // protocols.
    for (String[] v : SslEngineImplTest.VERSIONS) {
      assertTrue(versions.contains(v[0]), v[0]);
    }
  }

  @Test
  void defaultContextUsesTheKeyAndTrustStoreProperties() throws Exception {
    File file = new File(Files.createTempDirectory("default-ctx").toFile(), "keys.p12");
    try (FileOutputStream out = new FileOutputStream(file)) {
      SslEngineImplTest.keys.store(out, SslEngineImplTest.PASSWORD);
    }
    String[] props = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
    // The one self-signed store serves as both key store and trust store, so the default context
    // trusts its own certificate, and "changeit" is the password the store was written with.
    String[] values = { file.getPath(), "changeit", "PKCS12", file.getPath(), "changeit", "PKCS12" };
    try {
      for (int i = 0; i < props.length; i++) {
        System.setProperty(props[i], values[i]);
      }
      SSLContext ctx = SSLContext.getDefault();
      assertSame(Security.getProvider("RsaJsse"), ctx.getProvider());
      // The default context arrives already initialized, and a second init is expected to be
      // refused.
      assertThrows(KeyManagementException.class, () -> ctx.init(null, null, null));
      SSLEngine[] e = SslEngineImplTest.pair(ctx, ctx, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
      SslEngineImplTest.handshake(e[0], e[1]);
      SslEngineImplTest.checkSessions(e[0].getSession(), e[1].getSession(), "TLSv1.2",
          "TLS_RSA_WITH_AES_128_CBC_SHA");
    } finally {
      for (String p : props) {
        System.clearProperty(p);
      }
      // later users of the JVM-wide default get the JDK's again
      SSLContext.setDefault(SSLContext.getInstance("Default", "SunJSSE"));
    }
  }

  @Test
  void reinitWithoutKeysDropsTheOldKeys() throws Exception {
    SSLContext ctx = SslEngineImplTest.context("RsaJsse");
    assertTrue(serverSuites(ctx).contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
    // An empty KeyManager array, unlike null, gives no key managers at all, so the server has no
    // RSA key and should no longer enable a TLS_RSA suite.
    ctx.init(new KeyManager[0], null, null);
    assertFalse(serverSuites(ctx).contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
  }

  /**
   * Lists the suites a server-mode engine enables by default; the test reads this as the suites
   * the context's keys can serve.
   */
  private static List<String> serverSuites(SSLContext ctx) {
    SSLEngine server = ctx.createSSLEngine();
    server.setUseClientMode(false);
    return Arrays.asList(server.getEnabledCipherSuites());
  }
}
