package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each key exchange with a bulk cipher family, and client authentication, over SSLEngine pairs. */
class KeyExchangeSuitesTest {

  /**
   * Both providers are handed to getInstance as objects, so neither needs registering with
   * Security.
   */
  static final Provider RSA_JSSE = new JsseProvider();
  static final Provider SUN = Security.getProvider("SunJSSE");
  static KeyStore keys;

  /** One store holding RSA, DSA, ECDSA and ECDH (keyAgreement only) keys, each self-signed, and DH keys they sign. */
  @BeforeAll
  static void setUp() throws Exception {
    File store = new File(Files.createTempDirectory("kx").toFile(), "keys.p12");
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost");
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "dsa", "-keyalg", "DSA", "-keysize", "2048",
        "-dname", "CN=localhost");
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "ec", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=localhost", "-ext", "ku=digitalSignature");
    // keyAgreement only, for the fixed ECDH suites, as against "ec", which signs for ECDHE_ECDSA.
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "ecdh", "-keyalg", "EC", "-groupname",
        "secp256r1", "-dname", "CN=localhost", "-ext", "ku=keyAgreement");
    // DH keys certified by the RSA and DSA keys (aliases "dhrsa" and "dhdsa"), for the DH_RSA and
    // DH_DSS suites.
    for (String signer : new String[] { "rsa", "dsa" }) {
      KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "dh" + signer, "-keyalg", "DH", "-keysize", "2048",
          "-dname", "CN=localhost", "-signer", signer);
    }
    keys = KeyManagerFactoryTest.load(store);
  }

  /** An engine of the provider's TLS context over the keys (none when null), with one suite and protocol enabled. */
  static SSLEngine engine(Provider p, KeyStore keyStore, boolean client, String suite, String protocol)
      throws Exception {
    // SunJSSE names its key manager factory "NewSunX509"; this provider's is "X509".
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(p == SUN ? "NewSunX509" : "X509", p);
    kmf.init(keyStore, SslEngineImplTest.PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", p);
    // Trust always comes from the shared store, whatever keyStore is, so a key from any other
    // store is not trusted.
    tmf.init(keys);
    SSLContext ctx = SSLContext.getInstance("TLS", p);
    // With no store, no key managers are passed, so the engine has no certificate to offer.
    ctx.init(keyStore == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    SSLEngine e = client ? ctx.createSSLEngine("localhost", 443) : ctx.createSSLEngine();
    e.setUseClientMode(client);
    // Exactly one suite and one protocol, so the handshake either uses them or fails; the asserts
    // below check both.
    e.setEnabledCipherSuites(new String[] { suite });
    e.setEnabledProtocols(new String[] { protocol });
    return e;
  }

  /**
   * Each key exchange once, the bulk cipher families spread over them, TLS 1.2 and older. SunJSSE takes part only
   * where this JDK still enables the suite (its jdk.tls.disabledAlgorithms is read once a JVM, so not relaxed here).
   */
  @Test
  void everyKeyExchangeConnects() throws Exception {
    // Each row: suite, protocol, client provider, server provider.
    Object[][] runs = {
      { "SSL_RSA_WITH_NULL_SHA", "TLSv1", RSA_JSSE, RSA_JSSE },
      { "SSL_RSA_WITH_RC4_128_MD5", "SSLv3", RSA_JSSE, RSA_JSSE },
      { "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLSv1.1", RSA_JSSE, RSA_JSSE },
      { "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLSv1.2", RSA_JSSE, SUN },
      { "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLSv1", RSA_JSSE, RSA_JSSE },
      { "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLSv1.2", SUN, RSA_JSSE },
      { "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLSv1.2", RSA_JSSE, RSA_JSSE },
      { "TLS_DH_anon_WITH_AES_128_GCM_SHA256", "TLSv1.2", RSA_JSSE, RSA_JSSE },
      { "TLS_ECDH_anon_WITH_NULL_SHA", "TLSv1.1", RSA_JSSE, RSA_JSSE },
      { "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", "SSLv3", RSA_JSSE, RSA_JSSE },
      { "TLS_DH_DSS_WITH_AES_128_GCM_SHA256", "TLSv1.2", RSA_JSSE, RSA_JSSE },
    };
    for (Object[] run : runs) {
      String suite = (String) run[0];
      SSLEngine client = engine((Provider) run[2], keys, true, suite, (String) run[1]);
      SSLEngine server = engine((Provider) run[3], keys, false, suite, (String) run[1]);
      SslEngineImplTest.handshake(client, server);
      assertEquals(suite, client.getSession().getCipherSuite());
      assertEquals(run[1], server.getSession().getProtocol());
      // The suite name is the payload, so a failed comparison shows which run broke.
      byte[] hello = suite.getBytes("UTF-8");
      assertArrayEquals(hello, SslEngineImplTest.send(client, server, hello), suite);
      assertArrayEquals(hello, SslEngineImplTest.send(server, client, hello), suite);
    }
  }

  /** A server with no key managers serves an anonymous suite and refuses one that needs a certificate. */
  @Test
  void serverWithoutKeyManagersServesOnlyAnonymousSuites() throws Exception {
    String anon = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
    SSLEngine client = engine(RSA_JSSE, null, true, anon, "TLSv1.2");
    SSLEngine server = engine(RSA_JSSE, null, false, anon, "TLSv1.2");
    SslEngineImplTest.handshake(client, server);
    byte[] hello = anon.getBytes("UTF-8");
    assertArrayEquals(hello, SslEngineImplTest.send(client, server, hello));

    // The client has keys and offers only this RSA suite, which the keyless server cannot serve.
    String rsa = "TLS_RSA_WITH_AES_128_CBC_SHA";
    SSLEngine refusing = engine(RSA_JSSE, null, false, rsa, "TLSv1.2");
    SSLException e = assertThrows(SSLException.class,
        () -> SslEngineImplTest.handshake(engine(RSA_JSSE, keys, true, rsa, "TLSv1.2"), refusing));
    assertEquals("No shared ciphers for protocol", e.getMessage());
  }

  /** Needed client auth refuses a client without a certificate, wanted admits it; a sent one reaches the server. */
  @Test
  void clientAuthenticationWantedAndNeeded() throws Exception {
    String suite = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
    SSLEngine server = engine(RSA_JSSE, keys, false, suite, "TLSv1.2");
    server.setNeedClientAuth(true);
    SSLEngine anonymous = engine(RSA_JSSE, null, true, suite, "TLSv1.2");
    // Needed client auth and a client without keys: the handshake must fail.
    assertThrows(SSLException.class, () -> SslEngineImplTest.handshake(anonymous, server));

    SSLEngine wanting = engine(RSA_JSSE, keys, false, suite, "TLSv1.2");
    wanting.setWantClientAuth(true);
    SslEngineImplTest.handshake(engine(RSA_JSSE, null, true, suite, "TLSv1.2"), wanting);
    assertThrows(SSLPeerUnverifiedException.class, () -> wanting.getSession().getPeerCertificates());

    SSLEngine needing = engine(RSA_JSSE, keys, false, suite, "TLSv1.2");
    needing.setNeedClientAuth(true);
    SSLEngine client = engine(RSA_JSSE, keys, true, suite, "TLSv1.2");
    SslEngineImplTest.handshake(client, needing);
    assertEquals(client.getSession().getLocalCertificates()[0], needing.getSession().getPeerCertificates()[0]);

    // a certificate the server does not trust: wanted goes on without client authentication, needed refuses
    KeyStore stranger = SslEngineImplTest.makeKeyStore("RSA", "2048");
    SSLEngine wantingStranger = engine(RSA_JSSE, keys, false, suite, "TLSv1.2");
    wantingStranger.setWantClientAuth(true);
    // The stranger's certificate is not in the shared store that every trust manager here is built
    // from.
    SSLEngine strangerClient = engine(RSA_JSSE, stranger, true, suite, "TLSv1.2");
    SslEngineImplTest.handshake(strangerClient, wantingStranger);
    assertThrows(SSLPeerUnverifiedException.class, () -> wantingStranger.getSession().getPeerCertificates());
    byte[] hello = suite.getBytes("UTF-8");
    assertArrayEquals(hello, SslEngineImplTest.send(strangerClient, wantingStranger, hello));
    SSLEngine needingTrust = engine(RSA_JSSE, keys, false, suite, "TLSv1.2");
    needingTrust.setNeedClientAuth(true);
    assertThrows(SSLException.class,
        () -> SslEngineImplTest.handshake(engine(RSA_JSSE, stranger, true, suite, "TLSv1.2"), needingTrust));
  }

  /**
   * A flipped last byte refuses the handshake: in the ServerKeyExchange or CertificateVerify signature (alert 42, as
   * the code sends it), and in the client's DH public value, which then falls outside the X9.42 subgroup (alert 80).
   */
  @Test
  void tamperedKeyExchangeMessagesAreRefused() throws Exception {
    String dhe = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
    SSLEngine client = engine(RSA_JSSE, keys, true, dhe, "TLSv1.2");
    // Handshake type 12 is ServerKeyExchange; the client checks its signature and fails with alert
    // 42, bad_certificate.
    SSLException e = tamperedHandshake(client, engine(RSA_JSSE, keys, false, dhe, "TLSv1.2"), 12, client, 42);
    assertEquals("Server signature is not valid", e.getMessage());

    String ecdhe = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA";
    SSLEngine server = engine(RSA_JSSE, keys, false, ecdhe, "TLSv1.1");
    // Needed client auth makes the client send CertificateVerify (type 15), whose signature the
    // server checks.
    server.setNeedClientAuth(true);
    e = tamperedHandshake(engine(RSA_JSSE, keys, true, ecdhe, "TLSv1.1"), server, 15, server, 42);
    assertEquals("Client signature is not valid", e.getMessage());

    server = engine(RSA_JSSE, keys, false, dhe, "TLSv1.2");
    // Type 16 is ClientKeyExchange; the server rejects the altered DH value with alert 80,
    // internal_error.
    e = tamperedHandshake(engine(RSA_JSSE, keys, true, dhe, "TLSv1.2"), server, 16, server, 80);
    assertEquals("Invalid public key", e.getMessage());
  }

  /**
   * Drives the engines as SslEngineImplTest.handshake does, flipping the last byte of each handshake message of
   * the given type on its way, until the handshake fails at the failing engine, which must send the alert.
   */
  static SSLException tamperedHandshake(SSLEngine client, SSLEngine server, int type, SSLEngine failing, int alert)
      throws Exception {
    SSLEngine[] ends = { client, server };
    // nets[0] holds what the client wrote and nets[1] what the server wrote; each engine reads the
    // other's buffer.
    ByteBuffer[] nets = { ByteBuffer.allocate(40000), ByteBuffer.allocate(40000) };
    ByteBuffer empty = ByteBuffer.allocate(0);
    ByteBuffer sink = ByteBuffer.allocate(40000);
    client.beginHandshake();
    server.beginHandshake();
    // Turns alternate between client and server; 400 turns bound a handshake that never fails.
    for (int i = 0; i < 400; i++) {
      SSLEngine e = ends[i % 2];
      ByteBuffer out = nets[i % 2];
      ByteBuffer in = nets[1 - i % 2];
      try {
        switch (e.getHandshakeStatus()) {
        case NEED_TASK:
          for (Runnable task; (task = e.getDelegatedTask()) != null;) {
            task.run();
          }
          break;
        case NEED_WRAP:
          int start = out.position();
          e.wrap(empty, out);
          // one record a wrap: walk its handshake messages (type, 24-bit length, body)
          for (int p = start + 5; out.get(start) == 22 && p < out.position(); p += 4 + (out.getInt(p) & 0xffffff)) {
            if (out.get(p) == type) {
              // Last body byte: a message at p with length 100 has its body at p + 4 through p +
              // 103, so last = p + 3 + 100.
              int last = p + 3 + (out.getInt(p) & 0xffffff);
              out.put(last, (byte) (out.get(last) ^ 1));
            }
          }
          break;
        case NEED_UNWRAP:
          in.flip();
          e.unwrap(in, sink);
          // compact keeps any unread bytes in place for the next unwrap.
          in.compact();
          break;
        default:
        }
      } catch (SSLException failed) {
        // Only the engine expected to detect the tampering may throw.
        assertSame(failing, e);
        ByteBuffer sent = ByteBuffer.allocate(20000);
        // After the failure the engine still has its alert to wrap.
        e.wrap(empty, sent);
        // Record type 21 is alert; byte 5 is the level (2, fatal) and byte 6 the description.
        assertEquals(21, sent.get(0));
        assertEquals(2, sent.get(5));
        assertEquals(alert, sent.get(6));
        return failed;
      }
    }
    throw new AssertionError("the handshake did not fail");
  }
}
