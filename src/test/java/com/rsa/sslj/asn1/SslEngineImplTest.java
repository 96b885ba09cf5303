/*
 * Tests this provider's SSLEngine against the JDK's SunJSSE engine and against itself. It also
 * holds helpers that the other test classes reuse: key store creation, context and engine-pair
 * building, an in-memory handshake driver, one-shot sending and session checks. The static
 * initializer relaxes the JDK's disabled algorithm list before any SunJSSE context exists, and
 * tearDown puts it back. handshake passes records between the two engines through shared buffers,
 * with step doing one engine's next action each time.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs this provider's SSLEngine against the JDK's SunJSSE engine and against itself. */
public class SslEngineImplTest {

  /**
   * Shared by every test class in this package; each class's setUp replaces it, and
   * context(String) and checkSessions read it.
   */
  public static KeyStore keys;
  /**
   * Serves as both the store password and the private key password, so one value unlocks both.
   */
  static final char[] PASSWORD = "changeit".toCharArray();

  /** The versions the jobs run on, each with a TLS_RSA suite. */
  static final String[][] VERSIONS = { { "TLSv1.2", "TLS_RSA_WITH_AES_128_GCM_SHA256" },
      { "TLSv1.1", "TLS_RSA_WITH_AES_128_CBC_SHA" }, { "TLSv1", "TLS_RSA_WITH_AES_256_CBC_SHA" },
      { "SSLv3", "TLS_RSA_WITH_AES_128_CBC_SHA" } };

  /** The JDK's disabled TLS algorithms; SunJSSE reads them once, so they are relaxed before any SunJSSE context. */
  static final String DISABLED = Security.getProperty("jdk.tls.disabledAlgorithms");

  static {
    // Removes each of SSLv3, TLSv1, TLSv1.1 and TLS_RSA_* with its trailing comma and spaces, so
    // "SSLv3, TLSv1, TLSv1.1, RC4, TLS_RSA_*, NULL" becomes "RC4, NULL". On "TLSv1.1," the TLSv1
    // branch fails at the dot and the regex backtracks to TLSv1\\.1.
    Security.setProperty("jdk.tls.disabledAlgorithms",
        DISABLED.replaceAll("\\b(SSLv3|TLSv1|TLSv1\\.1|TLS_RSA_\\*),\\s*", ""));
  }

  /** Makes an RSA key and self-signed certificate for "localhost" with the JDK's keytool. */
  public static KeyStore makeKeyStore(String keyAlg, String keySize) throws Exception {
    File dir = Files.createTempDirectory("engine-keys").toFile();
    File file = new File(dir, "keys.p12");
    // Runs keytool from the running JDK, making a PKCS12 store with one RSA key pair under alias
    // "server", valid for two days; checkSessions later looks up that alias.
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
    // Restores the list saved in DISABLED so later tests in the JVM see the JDK's own setting.
    Security.setProperty("jdk.tls.disabledAlgorithms", DISABLED);
  }

  /** A context of the given provider with that provider's key and trust managers over the given keys. */
  static SSLContext context(String provider, KeyStore keyStore, KeyStore trustStore) throws Exception {
    // This provider is asked for an "X509" key manager and a "TLS" context, SunJSSE for "SunX509"
    // and "TLSv1.2"; in both cases the engines' enabled protocols set the version later.
    boolean own = provider.equals("RsaJsse");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(own ? "X509" : "SunX509", provider);
    kmf.init(keyStore, PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
    // A null trust store makes the PKIX factory fall back to the JDK's default trust store.
    tmf.init(trustStore);
    SSLContext ctx = SSLContext.getInstance(own ? "TLS" : "TLSv1.2", provider);
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx;
  }

  public static SSLContext context(String provider) throws Exception {
    return context(provider, keys, keys);
  }

  /** A client and a server engine limited to one version and suite. */
  public static SSLEngine[] pair(SSLContext clientCtx, SSLContext serverCtx, String version, String suite) {
    SSLEngine client = clientCtx.createSSLEngine("localhost", 443);
    client.setUseClientMode(true);
    SSLEngine server = serverCtx.createSSLEngine();
    server.setUseClientMode(false);
    for (SSLEngine e : new SSLEngine[] { client, server }) {
      e.setEnabledProtocols(new String[] { version });
      e.setEnabledCipherSuites(new String[] { suite });
    }
    return new SSLEngine[] { client, server };
  }

  /**
   * Set only by unwrapWhileADelegatedTaskRunsLeavesTheRecordWhole, which resets it in finally, so
   * that step tries an unwrap while delegated tasks are pending.
   */
  static boolean unwrapWhileTasksRun;

  /** Drives both engines until neither handshakes, passing each one's records to the other. */
  public static void handshake(SSLEngine client, SSLEngine server) throws Exception {
    // toServer holds what the client wraps and the server unwraps, and toClient the reverse; both
    // stay in write mode between steps and are flipped and compacted only around an unwrap.
    ByteBuffer toServer = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
    ByteBuffer toClient = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
    ByteBuffer empty = ByteBuffer.allocate(0);
    ByteBuffer sink = ByteBuffer.allocate(20000);
    client.beginHandshake();
    server.beginHandshake();
    for (int i = 0; i < 200; i++) {
      // The non-short-circuit | makes the server step every round even when the client made
      // progress, where || would skip it.
      boolean progress = step(client, empty, toServer, toClient, sink)
          | step(server, empty, toClient, toServer, sink);
      // A round that moved bytes is always followed by another, so the last records wrapped are
      // still unwrapped by the peer; 200 rounds bound a stalled handshake.
      if (client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
          && server.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && !progress) {
        return;
      }
    }
    throw new AssertionError("handshake did not finish");
  }

  private static boolean step(SSLEngine engine, ByteBuffer empty, ByteBuffer out, ByteBuffer in,
      ByteBuffer sink) throws Exception {
    // Does the engine's one pending action and reports whether it moved anything; NEED_TASK counts
    // as progress, while NOT_HANDSHAKING and FINISHED do not.
    switch (engine.getHandshakeStatus()) {
    case NEED_TASK:
      Runnable task;
      while ((task = engine.getDelegatedTask()) != null) {
        // Since in is in write mode, a position above zero means peer bytes are waiting; the
        // unwrap must consume none of them while a task is pending, and compact returns the buffer
        // to write mode.
        if (unwrapWhileTasksRun && in.position() > 0) { // the record waiting is left whole
          assertEquals(0, engine.unwrap(in.flip(), sink).bytesConsumed());
          in.compact();
        }
        task.run();
      }
      return true;
    case NEED_WRAP:
      // Records are appended after whatever the peer has not yet read, because out is the peer's
      // in buffer and is never cleared here.
      return engine.wrap(empty, out).bytesProduced() > 0;
    case NEED_UNWRAP:
      in.flip();
      int consumed = engine.unwrap(in, sink).bytesConsumed();
      // compact keeps a partial record at the front for the next unwrap.
      in.compact();
      return consumed > 0;
    default:
      return false;
    }
  }

  /**
   * Wraps data with a single call into a packet-sized buffer, then unwraps it on the other engine
   * and returns the bytes received.
   */
  public static byte[] send(SSLEngine from, SSLEngine to, byte[] data) throws Exception {
    ByteBuffer net = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
    from.wrap(ByteBuffer.wrap(data), net);
    net.flip();
    ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
    // TLS 1.0 and SSLv3 CBC records may come split 1/n-1: read every record sent
    while (net.hasRemaining() && to.unwrap(net, app).bytesConsumed() > 0) {
    }
    app.flip();
    byte[] got = new byte[app.remaining()];
    app.get(got);
    return got;
  }

  /** Checks that both ends report the version, suite and the other's certificate. */
  static void checkSessions(SSLSession client, SSLSession server, String version, String suite)
      throws Exception {
    assertEquals(version, client.getProtocol());
    assertEquals(version, server.getProtocol());
    assertEquals(suite, client.getCipherSuite());
    assertEquals(suite, server.getCipherSuite());
    // Both ends are checked against the "server" entry of the shared key store, the only
    // certificate the test contexts hold.
    assertEquals(keys.getCertificate("server"), client.getPeerCertificates()[0]);
    assertEquals(keys.getCertificate("server"), server.getLocalCertificates()[0]);
  }

  @Test
  void enginesTalkToSunJsseAndToThemselvesOnEachVersion() throws Exception {
    // Each pair is client then server, so every version runs this provider as client, as server
    // and as both, which makes 12 handshakes for the four versions.
    String[][] peers = { { "RsaJsse", "SunJSSE" }, { "SunJSSE", "RsaJsse" }, { "RsaJsse", "RsaJsse" } };
    byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
    for (String[] v : VERSIONS) {
      for (String[] p : peers) {
        SSLEngine[] e = pair(context(p[0]), context(p[1]), v[0], v[1]);
        handshake(e[0], e[1]);
        checkSessions(e[0].getSession(), e[1].getSession(), v[0], v[1]);
        // The message names version and direction, so a failure shows which combination broke.
        assertArrayEquals(hello, send(e[0], e[1], hello), v[0] + " " + p[0] + "->" + p[1]);
        assertArrayEquals(hello, send(e[1], e[0], hello), v[0] + " " + p[1] + "->" + p[0]);
      }
    }
  }

  /** After a refused handshake, passes the refusing engine's alert to the other; returns what the other says. */
  private static String alertSeenBy(SSLEngine peer, SSLEngine refuser) throws Exception {
    ByteBuffer net = ByteBuffer.allocate(refuser.getSession().getPacketBufferSize());
    // Wrapping empty data on the engine that refused yields the alert record it has pending.
    refuser.wrap(ByteBuffer.allocate(0), net);
    net.flip();
    ByteBuffer app = ByteBuffer.allocate(peer.getSession().getApplicationBufferSize());
    return assertThrows(SSLException.class, () -> peer.unwrap(net, app)).getMessage();
  }

  @Test
  void noCommonSuiteGivesHandshakeFailure() throws Exception {
    SSLEngine[] e = pair(context("RsaJsse"), context("RsaJsse"), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
    // The client offers only AES_128_CBC and the server enables only AES_256_CBC, so the two suite
    // lists share nothing.
    e[1].setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_256_CBC_SHA" });
    assertThrows(SSLException.class, () -> handshake(e[0], e[1]));
    assertEquals("Fatal Alert received: handshake_failure", alertSeenBy(e[0], e[1]));
  }

  @Test
  void clientRefusesAnUntrustedServerCertificate() throws Exception {
    // the client trusts only the JDK's cacerts
    SSLEngine[] e = pair(context("RsaJsse", keys, null), context("RsaJsse"), "TLSv1.2",
        "TLS_RSA_WITH_AES_128_CBC_SHA");
    assertThrows(SSLException.class, () -> handshake(e[0], e[1]));
    // Here the client is the one that refuses, so its alert goes to the server.
    assertEquals("Fatal Alert received: bad_certificate", alertSeenBy(e[1], e[0]));
  }

  @Test
  void splitPropertySendsCbcDataOnTls10AsOneByteThenTheRest() throws Exception {
    byte[] data = new byte[100];
    for (String split : new String[] { "false", "true" }) {
      // The property is set before this pass's contexts are made and cleared after each pass; only
      // bytesConsumed is checked, so each wrap's output is dropped by clearing net.
      System.setProperty("com.rsa.jsse.split", split);
      try {
        SSLEngine[] e = pair(context("RsaJsse"), context("RsaJsse"), "TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA");
        handshake(e[0], e[1]);
        ByteBuffer net = ByteBuffer.allocate(e[0].getSession().getPacketBufferSize());
        // With splitting, the first wrap of a 100-byte write on a TLS 1.0 CBC suite consumes 1
        // byte; without it, all 100.
        assertEquals(split.equals("true") ? 1 : 100, e[0].wrap(ByteBuffer.wrap(data), net).bytesConsumed());
        if (split.equals("true")) { // the rest, then a one-byte write: the write after it is split again
          e[0].wrap(ByteBuffer.wrap(data, 1, 99), net.clear());
          e[0].wrap(ByteBuffer.wrap(data, 0, 1), net.clear());
          assertEquals(1, e[0].wrap(ByteBuffer.wrap(data), net.clear()).bytesConsumed());
        }
      } finally {
        System.clearProperty("com.rsa.jsse.split");
      }
    }
  }

  @Test
  void unwrapWhileADelegatedTaskRunsLeavesTheRecordWhole() throws Exception {
    unwrapWhileTasksRun = true;
    try {
      SSLEngine[] e = pair(context("RsaJsse"), context("RsaJsse"), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
      handshake(e[0], e[1]);
      // The record left whole while tasks ran was unwrapped later, since the handshake finished
      // and data still flows.
      assertEquals("hi", new String(send(e[0], e[1], "hi".getBytes())));
    } finally {
      unwrapWhileTasksRun = false;
    }
  }

  @Test
  void applicationDataBeforeTheHandshakeIsRefusedWithUnexpectedMessage() throws Exception {
    SSLEngine server = context("RsaJsse").createSSLEngine();
    server.setUseClientMode(false);
    // A TLS record header with content type 23 (application data), version 3.3 and length 8,
    // followed by eight payload bytes.
    ByteBuffer record = ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 8, 'I', 'N', 'J', 'E', 'C', 'T', 'E', 'D' });
    ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
    assertThrows(SSLException.class, () -> server.unwrap(record, app));
    // Position 0 shows that no payload byte reached the application buffer before the refusal.
    assertEquals(0, app.position());
    ByteBuffer net = ByteBuffer.allocate(server.getSession().getPacketBufferSize());
    server.wrap(ByteBuffer.allocate(0), net);
    assertEquals(21, net.get(0)); // alert record: fatal, unexpected_message
    // Bytes 5 and 6 follow the 5-byte record header and hold the alert level and description.
    assertEquals(2, net.get(5));
    assertEquals(10, net.get(6));
  }

  @Test
  void closedEngineRefusesData() throws Exception {
    SSLEngine[] e = pair(context("RsaJsse"), context("RsaJsse"), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
    handshake(e[0], e[1]);
    e[0].closeOutbound();
    ByteBuffer net = ByteBuffer.allocate(e[0].getSession().getPacketBufferSize());
    e[0].wrap(ByteBuffer.allocate(0), net); // close_notify
    ByteBuffer data = ByteBuffer.wrap("late".getBytes(StandardCharsets.UTF_8));
    SSLEngineResult r = e[0].wrap(data, net);
    assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
    assertEquals(0, r.bytesConsumed());
    assertEquals(0, r.bytesProduced());
  }

  @Test
  void serverResumesFromTheExternalSessionCache() throws Exception {
    Map<String, byte[]> store = new HashMap<>();
    SSLSessionCache external = new SSLSessionCache() {
      public void putSession(byte[] id, byte[] der) {
        // ISO-8859-1 maps each byte to one char, so distinct ids give distinct keys and a copy of
        // an id finds the same entry.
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
      // Both server contexts register the same external cache under the same context id, so the
      // second accepts the session the first stored.
      SSLSessionCache.setExternalSessionCache(serverCtx, new byte[] { 7 }, external);
      SSLEngine client = clientCtx.createSSLEngine("localhost", 443);
      client.setUseClientMode(true);
      SSLEngine server = serverCtx.createSSLEngine("client", 5000);
      server.setUseClientMode(false);
      handshake(client, server);
      ids[i] = server.getSession().getId();
      assertArrayEquals(ids[i], client.getSession().getId());
    }
    // Only one session was ever stored and the second handshake got the first one's id, so it was
    // resumed from the stored bytes rather than made anew.
    assertEquals(1, store.size());
    assertArrayEquals(ids[0], ids[1]);
  }
}
