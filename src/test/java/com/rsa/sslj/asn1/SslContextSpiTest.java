package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SslContextSpiTest {

  @BeforeAll
  static void setUp() throws Exception {
    Security.addProvider(new JsseProvider());
    SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  @Test
  void contextsByProtocolNameAreThisProvidersSpi() throws Exception {
    for (String name : new String[] { "TLS", "SSL", "TLSv1.2" }) {
      SSLContext ctx = SSLContext.getInstance(name, "RsaJsse");
      assertSame(Security.getProvider("RsaJsse"), ctx.getProvider());
      assertThrows(IllegalStateException.class, () -> ctx.getSocketFactory());
    }
    SSLContext ctx = SslEngineImplTest.context("RsaJsse");
    assertTrue(ctx.getServerSessionContext() instanceof SessionCache);
    assertTrue(ctx.getClientSessionContext() instanceof SessionCache);
  }

  @Test
  void defaultContextUsesTheKeyAndTrustStoreProperties() throws Exception {
    File file = new File(Files.createTempDirectory("default-ctx").toFile(), "keys.p12");
    try (FileOutputStream out = new FileOutputStream(file)) {
      SslEngineImplTest.keys.store(out, SslEngineImplTest.PASSWORD);
    }
    String[] props = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
    String[] values = { file.getPath(), "changeit", "PKCS12", file.getPath(), "changeit", "PKCS12" };
    try {
      for (int i = 0; i < props.length; i++) {
        System.setProperty(props[i], values[i]);
      }
      SSLContext ctx = SSLContext.getInstance("Default", "RsaJsse");
      assertThrows(KeyManagementException.class, () -> ctx.init(null, null, null));
      SSLEngine client = ctx.createSSLEngine("localhost", 443);
      client.setUseClientMode(true);
      SSLEngine server = ctx.createSSLEngine();
      server.setUseClientMode(false);
      SslEngineImplTest.handshake(client, server);
      assertEquals("TLSv1.2", client.getSession().getProtocol());
      assertEquals(server.getSession().getCipherSuite(), client.getSession().getCipherSuite());
    } finally {
      for (String p : props) {
        System.clearProperty(p);
      }
    }
  }

  @Test
  void reinitWithoutKeysDropsTheOldKeys() throws Exception {
    SSLContext ctx = SslEngineImplTest.context("RsaJsse");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(SslEngineImplTest.keys, SslEngineImplTest.PASSWORD);
    ctx.init(kmf.getKeyManagers(), null, null);
    assertTrue(serverSuites(ctx).contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
    ctx.init(new KeyManager[0], null, null);
    assertFalse(serverSuites(ctx).contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
  }

  private static java.util.List<String> serverSuites(SSLContext ctx) {
    SSLEngine server = ctx.createSSLEngine();
    server.setUseClientMode(false);
    return Arrays.asList(server.getEnabledCipherSuites());
  }
}
