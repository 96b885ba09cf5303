/*
 * Builds, once per class, a PKCS12 key store holding two RSA keys certified by two different CAs
 * and a self-signed EC key, all made by running keytool, and checks that the provider's X509 key
 * manager chooses among them by key type and by the issuers the peer names. setUp must run before
 * any test, since every test reads keys, ca1 and ca2. Contexts are made from the provider's key
 * manager, trust manager and TLSv1.2 context, and engine pairs are driven through a handshake so
 * the chosen certificates can be read from each session. The static helpers keytool, load, context
 * and connect are also called from the renegotiation tests.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's X509 key manager factory: alias choice, and the keys picked in handshakes. */
class KeyManagerFactoryTest {

  /**
   * Serves as the store password and as every key's password.
   */
  static final String PASS = "changeit";
  static final JsseProvider PROVIDER = new JsseProvider();
  static X509Certificate ca1, ca2;
  /** c1 certified by ca1, c2 by ca2 (both RSA), and a self-signed EC key "ec", in one store. */
  static KeyStore keys;

  /** Runs the JDK's keytool with the store and password options added. */
  static void keytool(File store, String... args) throws Exception {
    // The command is the keytool path, then args, then the first six option strings (store path,
    // store type and store password); with three args the array has 10 slots: path at 0, args at 1
    // to 3, options at 4 to 9.
    String[] cmd = new String[args.length + 7];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    System.arraycopy(new String[] { "-keystore", store.getPath(), "-storetype", "PKCS12",
        "-storepass", PASS, "-keypass", PASS }, 0, cmd, args.length + 1, 6);
    // inheritIO sends keytool's output to the test's console; waitFor blocks until it exits, and
    // any nonzero exit code fails the test.
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  static KeyStore load(File store) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // try-with-resources closes the file even when loading fails on a wrong password or format.
    try (FileInputStream in = new FileInputStream(store)) {
      ks.load(in, PASS.toCharArray());
    }
    return ks;
  }

  @BeforeAll
  static void setUp() throws Exception {
    // The temporary directory holds the per-alias files that make writes and key() reads back.
    File dir = Files.createTempDirectory("km").toFile();
    // Both CAs are made first, with the basic-constraints CA extension, because c1 and c2 name
    // them as issuers.
    ca1 = TrustManagerFactoryTest.make(dir, "ca1", null, "-keyalg", "RSA", "-keysize", "2048", "-ext", "bc:c");
    ca2 = TrustManagerFactoryTest.make(dir, "ca2", null, "-keyalg", "RSA", "-keysize", "2048", "-ext", "bc:c");
    X509Certificate c1 = TrustManagerFactoryTest.make(dir, "c1", "ca1", "-keyalg", "RSA", "-keysize", "2048");
    X509Certificate c2 = TrustManagerFactoryTest.make(dir, "c2", "ca2", "-keyalg", "RSA", "-keysize", "2048");
    // The EC key is on secp256r1 with only the digitalSignature key usage, and it has no issuer.
    X509Certificate ec = TrustManagerFactoryTest.make(dir, "ec", null, "-keyalg", "EC", "-groupname", "secp256r1",
        "-ext", "ku=digitalSignature");
    keys = TrustManagerFactoryTest.trustStore();
    // Each chain runs from the leaf up to its CA, so a peer that trusts ca1 or ca2 can build a
    // path; the EC chain is its own certificate alone.
    keys.setKeyEntry("c1", key(dir, "c1"), PASS.toCharArray(), new X509Certificate[] { c1, ca1 });
    keys.setKeyEntry("c2", key(dir, "c2"), PASS.toCharArray(), new X509Certificate[] { c2, ca2 });
    keys.setKeyEntry("ec", key(dir, "ec"), PASS.toCharArray(), new X509Certificate[] { ec });
  }

  private static PrivateKey key(File dir, String alias) throws Exception {
    // Reads the private key from dir/<alias>.p12 under the same alias and password.
    return (PrivateKey) load(new File(dir, alias + ".p12")).getKey(alias, PASS.toCharArray());
  }

  /** A TLS 1.2 context of the provider with its own key and trust managers over the given stores. */
  static SSLContext context(KeyStore keyStore, KeyStore trustStore) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
    kmf.init(keyStore, PASS.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
    tmf.init(trustStore);
    SSLContext ctx = SSLContext.getInstance("TLSv1.2", PROVIDER);
    // A null SecureRandom lets the context use its default source.
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx;
  }

  /** Handshakes a client engine offering only the given suite with a server engine; returns both. */
  static SSLEngine[] connect(SSLContext client, SSLContext server, String suite, boolean needClientAuth)
      throws Exception {
    // Host and port are only peer hints for the client engine; no socket is opened.
    SSLEngine c = client.createSSLEngine("localhost", 443);
    c.setUseClientMode(true);
    // Enabling a single suite forces the server to pick a key of that suite's type.
    c.setEnabledCipherSuites(new String[] { suite });
    SSLEngine s = server.createSSLEngine();
    s.setUseClientMode(false);
    s.setNeedClientAuth(needClientAuth);
    SslEngineImplTest.handshake(c, s);
    // Index 0 is the client engine and index 1 the server, so the client's session shows the
    // server certificate and the server's session shows the client's.
    return new SSLEngine[] { c, s };
  }

  @Test
  void serverPicksKeyBySuite() throws Exception {
    SSLContext server = context(keys, TrustManagerFactoryTest.trustStore(ca1));
    SSLContext client = context(keys, keys);
    // An RSA suite makes the server send an RSA certificate; chooseServerAlias in the last test
    // shows that with no issuers asked this is c1.
    SSLEngine[] rsa = connect(client, server, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", false);
    assertEquals("RSA", rsa[0].getSession().getPeerCertificates()[0].getPublicKey().getAlgorithm());
    SSLEngine[] ecdsa = connect(client, server, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", false);
    assertEquals("CN=ec", ((X509Certificate) ecdsa[0].getSession().getPeerCertificates()[0])
        .getSubjectX500Principal().getName());
  }

  @Test
  void clientPicksCertificateByCertificateRequest() throws Exception {
    // The client trusts both CAs, so it accepts whichever server it meets; only the server's trust
    // changes from round to round.
    SSLContext client = context(keys, TrustManagerFactoryTest.trustStore(ca1, ca2));
    for (int i = 1; i <= 2; i++) {
      // the server trusts only ca<i>, so its CertificateRequest names only that issuer
      SSLContext server = context(keys, TrustManagerFactoryTest.trustStore(i == 1 ? ca1 : ca2));
      SSLEngine[] pair = connect(client, server, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", true);
      // pair[1] is the server, so its peer certificates are the ones the client sent.
      assertEquals("CN=c" + i, ((X509Certificate) pair[1].getSession().getPeerCertificates()[0])
          .getSubjectX500Principal().getName());
    }
  }

  @Test
  void choosesAliasByKeyTypeAndAskedIssuer() throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
    kmf.init(keys, PASS.toCharArray());
    X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];

    // With no issuers asked, c1 is picked out of the two RSA keys, and a type with no key in the
    // store, DSA, gives null.
    assertEquals("c1", km.chooseServerAlias("RSA", null, null));
    assertEquals("ec", km.chooseServerAlias("ECDSA", null, null));
    assertNull(km.chooseServerAlias("DSA", null, null));
    // The store has no DSA key, so the client alias comes from the second offered type, ECDSA.
    assertEquals("ec", km.chooseClientAlias(new String[] { "DSA", "ECDSA" }, null, null));
    // the issuers a peer asks for pick among the RSA keys
    assertEquals("c2", km.chooseServerAlias("RSA", new Principal[] { ca2.getSubjectX500Principal() }, null));
    assertEquals("c1", km.chooseServerAlias("RSA", new Principal[] { ca1.getSubjectX500Principal() }, null));
    // Key and chain lookups go by the alias that the choose methods return.
    assertEquals("EC", km.getPrivateKey("ec").getAlgorithm());
    assertEquals("CN=c2", km.getCertificateChain("c2")[0].getSubjectX500Principal().getName());
  }
}
