package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.SSLSessionCache;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs this provider's SSLEngine against the JDK's SunJSSE engine. */
class SslEngineImplTest {

  static KeyStore keys;
  static final char[] PASSWORD = "changeit".toCharArray();

  /** Makes an RSA key and self-signed certificate for "localhost" with the JDK's keytool. */
  static KeyStore makeKeyStore(String keyAlg, String keySize) throws Exception {
    File dir = Files.createTempDirectory("engine-keys").toFile();
    File file = new File(dir, "keys.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "server", "-keyalg", keyAlg, "-keysize", keySize, "-dname", "CN=localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
        .inheritIO().start();
    assertEquals(0, p.waitFor());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file)) {
      ks.load(in, PASSWORD);
    }
    return ks;
  }

  @BeforeAll
  static void setUp() throws Exception {
    Security.addProvider(new JsseProvider());
    keys = makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  /** A context of the given provider with the JDK's key and trust managers over the test keys. */
  static SSLContext context(String provider) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(keys);
    SSLContext ctx = SSLContext.getInstance("TLSv1.2", provider);
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx;
  }

  /** Drives both engines until neither handshakes, passing each one's records to the other. */
  static void handshake(SSLEngine client, SSLEngine server) throws Exception {
    ByteBuffer toServer = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
    ByteBuffer toClient = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
    ByteBuffer empty = ByteBuffer.allocate(0);
    ByteBuffer sink = ByteBuffer.allocate(20000);
    client.beginHandshake();
    server.beginHandshake();
    for (int i = 0; i < 200; i++) {
      boolean progress = step(client, empty, toServer, toClient, sink)
          | step(server, empty, toClient, toServer, sink);
      if (client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
          && server.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && !progress) {
        return;
      }
    }
    throw new AssertionError("handshake did not finish");
  }

  private static boolean step(SSLEngine engine, ByteBuffer empty, ByteBuffer out, ByteBuffer in,
      ByteBuffer sink) throws Exception {
    switch (engine.getHandshakeStatus()) {
    case NEED_TASK:
      Runnable task;
      while ((task = engine.getDelegatedTask()) != null) {
        task.run();
      }
      return true;
    case NEED_WRAP:
      return engine.wrap(empty, out).bytesProduced() > 0;
    case NEED_UNWRAP:
      in.flip();
      int consumed = engine.unwrap(in, sink).bytesConsumed();
      in.compact();
      return consumed > 0;
    default:
      return false;
    }
  }

  static byte[] send(SSLEngine from, SSLEngine to, byte[] data) throws Exception {
    ByteBuffer net = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
    from.wrap(ByteBuffer.wrap(data), net);
    net.flip();
    ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
    to.unwrap(net, app);
    app.flip();
    byte[] got = new byte[app.remaining()];
    app.get(got);
    return got;
  }

  private static void handshakeAndTalk(SSLEngine client, SSLEngine server, String suite)
      throws Exception {
    client.setEnabledCipherSuites(new String[] { suite });
    handshake(client, server);
    assertEquals(suite, client.getSession().getCipherSuite());
    assertEquals(suite, server.getSession().getCipherSuite());
    assertEquals("TLSv1.2", client.getSession().getProtocol());
    byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(hello, send(client, server, hello));
    assertArrayEquals(hello, send(server, client, hello));
  }

  @Test
  void clientEngineTalksToSunJsseServer() throws Exception {
    SSLEngine client = context("RsaJsse").createSSLEngine("localhost", 443);
    client.setUseClientMode(true);
    SSLEngine server = context("SunJSSE").createSSLEngine();
    server.setUseClientMode(false);
    handshakeAndTalk(client, server, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
  }

  @Test
  void serverEngineTalksToSunJsseClient() throws Exception {
    SSLEngine client = context("SunJSSE").createSSLEngine("localhost", 443);
    client.setUseClientMode(true);
    SSLEngine server = context("RsaJsse").createSSLEngine();
    server.setUseClientMode(false);
    handshakeAndTalk(client, server, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
    assertTrue(server.getSession().getId().length > 0);
  }

  @Test
  void serverResumesFromTheExternalSessionCache() throws Exception {
    Map<String, byte[]> store = new HashMap<>();
    SSLSessionCache external = new SSLSessionCache() {
      public void putSession(byte[] id, byte[] der) {
        store.put(new String(id, StandardCharsets.ISO_8859_1), der);
      }

      public byte[] getSession(byte[] id) {
        return store.get(new String(id, StandardCharsets.ISO_8859_1));
      }

      public void removeSession(byte[] id) {
        store.remove(new String(id, StandardCharsets.ISO_8859_1));
      }
    };
    SSLContext clientCtx = context("RsaJsse");
    byte[][] ids = new byte[2][];
    for (int i = 0; i < 2; i++) {
      // a new server context each time: the second one, its local cache empty, reads the session back from the bytes
      SSLContext serverCtx = context("RsaJsse");
      SSLSessionCache.setExternalSessionCache(serverCtx, new byte[] { 7 }, external);
      SSLEngine client = clientCtx.createSSLEngine("localhost", 443);
      client.setUseClientMode(true);
      SSLEngine server = serverCtx.createSSLEngine("client", 5000);
      server.setUseClientMode(false);
      handshake(client, server);
      ids[i] = server.getSession().getId();
      assertArrayEquals(ids[i], client.getSession().getId());
    }
    assertEquals(1, store.size());
    assertArrayEquals(ids[0], ids[1]);
  }
}
