/*
 * Runs this provider against itself over SSLEngine pairs in several setups: a FIPS 140 provider,
 * Suite B providers with strict and preferred enforcement, and a plain one writing its debug trace
 * to a file. setUp builds an RSA store and an EC P-256 store once; engine then builds each side's
 * TLS 1.2 context from a provider, a store and a trust manager algorithm. Tests check the suite
 * negotiated, or that a peer offering only a disallowed suite is refused with SSLException.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.SSLJVersion;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.SuiteBMode.ConnectionStatus;
import com.rsa.jsse.SuiteBMode.EnforcementLevel;
import com.rsa.jsse.SuiteBMode.SecurityLevel;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FIPS 140 and Suite B providers and the debug log, this provider against itself over SSLEngine. */
class FipsSuiteBTest {

  /**
   * Filled once by setUp and only read by the tests.
   */
  static KeyStore rsaKeys, ecKeys;
  /**
   * A provider with no FIPS or Suite B mode, used as the ordinary peer.
   */
  static final JsseProvider PLAIN = new JsseProvider();

  @BeforeAll
  static void setUp() throws Exception {
    rsaKeys = SslEngineImplTest.makeKeyStore("RSA", "2048");
    File store = new File(Files.createTempDirectory("suiteb").toFile(), "ec.p12");
    // A P-256 key limited to digital signatures, as the ECDSA suites need.
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "server", "-keyalg", "EC",
        "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "ku=digitalSignature");
    ecKeys = KeyManagerFactoryTest.load(store);
  }

  /** An engine of a TLS 1.2 context of the provider with its own managers over the keys. */
  static SSLEngine engine(JsseProvider p, KeyStore keys, String trust, boolean client, String... suites)
      throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", p);
    kmf.init(keys, SslEngineImplTest.PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(trust, p);
    // The same store serves as trust store, so each side trusts the other's self-signed
    // certificate.
    tmf.init(keys);
    SSLContext ctx = SSLContext.getInstance("TLSv1.2", p);
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Only the client engine is given the peer host and port.
    SSLEngine e = client ? ctx.createSSLEngine("localhost", 443) : ctx.createSSLEngine();
    e.setUseClientMode(client);
    // With no suites given, the provider's defaults stay enabled.
    if (suites.length > 0) {
      e.setEnabledCipherSuites(suites);
    }
    return e;
  }

  @Test
  void fipsProviderNegotiatesOnlyFipsSuites() throws Exception {
    JsseProvider fips = new JsseProvider(FIPS140Mode.FIPS140_SSL_MODE, FIPS140Role.USER_ROLE);
    SSLEngine server = engine(fips, rsaKeys, "PKIX", false);
    String[] offered = server.getEnabledCipherSuites();
    assertTrue(offered.length > 0);
    // The FIPS provider must not support SSLv3.
    assertFalse(Arrays.asList(server.getSupportedProtocols()).contains("SSLv3"));
    for (String s : offered) {
      assertFalse(s.contains("RC4") || s.contains("MD5") || s.contains("EXPORT"), s);
    }
    SSLEngine client = engine(fips, rsaKeys, "PKIX", true);
    SslEngineImplTest.handshake(client, server);
    assertTrue(Arrays.asList(offered).contains(client.getSession().getCipherSuite()));

    // The plain client offers only an RC4 suite, which the FIPS server does not enable, so the
    // handshake must fail.
    SSLEngine rc4Client = engine(PLAIN, rsaKeys, "PKIX", true, "SSL_RSA_WITH_RC4_128_SHA");
    assertThrows(SSLException.class,
        () -> SslEngineImplTest.handshake(rc4Client, engine(fips, rsaKeys, "PKIX", false)));
  }

  @Test
  void suiteB128StrictNegotiatesEcdheEcdsaAesGcmOnP256() throws Exception {
    JsseProvider suiteB = new JsseProvider(new SuiteBMode(SecurityLevel.LEVEL_128, EnforcementLevel.STRICT));
    SSLEngine client = engine(suiteB, ecKeys, "PKIX-SuiteBTLS", true);
    SSLEngine server = engine(suiteB, ecKeys, "PKIX-SuiteBTLS", false);
    SslEngineImplTest.handshake(client, server);
    // In strict 128-bit mode with P-256 ECDSA keys on both sides, this is the suite that must be
    // agreed.
    assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", client.getSession().getCipherSuite());
    assertEquals(ConnectionStatus.SUITEB_128, ((SslSession) client.getSession()).getSuiteBStatus());
    assertEquals(ConnectionStatus.SUITEB_128, ((SslSession) server.getSession()).getSuiteBStatus());

    // An AES-CBC suite is not Suite B, so the strict server must refuse it.
    SSLEngine plainClient = engine(PLAIN, ecKeys, "PKIX", true, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
    assertThrows(SSLException.class,
        () -> SslEngineImplTest.handshake(plainClient, engine(suiteB, ecKeys, "PKIX-SuiteBTLS", false)));
  }

  @Test
  void suiteBPreferredFallsBackToANormalSuite() throws Exception {
    JsseProvider preferred = new JsseProvider(new SuiteBMode(SecurityLevel.LEVEL_128, EnforcementLevel.PREFERRED));
    // The client offers only 3DES; the server lists the Suite B suite first but also 3DES, so
    // preferred enforcement falls back and marks the session NOT_SUITEB.
    SSLEngine client = engine(PLAIN, ecKeys, "PKIX", true, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
    SSLEngine server = engine(preferred, ecKeys, "PKIX-SuiteB", false, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
    SslEngineImplTest.handshake(client, server);
    assertEquals("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", server.getSession().getCipherSuite());
    assertEquals(ConnectionStatus.NOT_SUITEB, ((SslSession) server.getSession()).getSuiteBStatus());
  }

  /** javax.net.debug=ssl:handshake with com.rsa.jsse.logFile writes the handshake trace to the file. */
  @Test
  void debugLogFileGetsTheHandshakeTrace() throws Exception {
    File log = new File(Files.createTempDirectory("debug").toFile(), "ssl.log");
    // The properties are set and then reread; the finally block clears them and rereads again, so
    // later tests in this JVM stop writing the trace.
    System.setProperty("javax.net.debug", "ssl:handshake");
    System.setProperty("com.rsa.jsse.logFile", log.getPath());
    try {
      SSLJVersion.reInitializeLogProperties();
      SslEngineImplTest.handshake(engine(PLAIN, rsaKeys, "PKIX", true), engine(PLAIN, rsaKeys, "PKIX", false));
    } finally {
      System.clearProperty("javax.net.debug");
      System.clearProperty("com.rsa.jsse.logFile");
      SSLJVersion.reInitializeLogProperties();
    }
    String trace = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    // Both engines run in this JVM and log to the same file, so the trace holds the server's write
    // and the client's read of ServerHello.
    assertTrue(trace.contains("***WRITE ServerHello") && trace.contains("***READ ServerHello"), trace);
  }
}
