/*
 * Tests that the provider registers its SSLContext, KeyManagerFactory and TrustManagerFactory
 * services under its name, in non-FIPS and FIPS modes. It also checks that the provider stays
 * usable when a separate JVM loads it from a java.security file, and that the version command
 * prints the expected banner.
 */
package com.rsa.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.sslj.asn1.SslEngineImplTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class JsseProviderTest {

  @Test
  void installsUnderItsNameAndModes() throws Exception {
    JsseProvider p = new JsseProvider();
    assertEquals("RsaJsse", p.getName());
    assertEquals(FIPS140Mode.NON_FIPS140_MODE, p.getFips140Mode());
    try {
      // Registration is undone in finally, so later tests do not find the provider installed.
      Security.addProvider(p);
      assertTrue(Security.getProvider("RsaJsse") == p);
      // Each protocol name, including Default, must resolve to this very provider instance.
      for (String name : new String[] { "TLS", "SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "Default" }) {
        assertSame(p, SSLContext.getInstance(name, "RsaJsse").getProvider(), name);
      }
      assertSame(p, KeyManagerFactory.getInstance("X509", "RsaJsse").getProvider());
      assertSame(p, TrustManagerFactory.getInstance("PKIX", "RsaJsse").getProvider());
    } finally {
      Security.removeProvider("RsaJsse");
    }
    JsseProvider fips = new JsseProvider(FIPS140Mode.FIPS140_SSL_MODE, FIPS140Role.USER_ROLE);
    // In FIPS mode, the mode and role are appended to the provider name.
    assertEquals("RsaJsse/FIPS140_SSL/USER", fips.getName());
    assertEquals(FIPS140Mode.FIPS140_SSL_MODE, fips.getFips140Mode());
  }

  /** A JVM of its own reads a java.security file that names the provider, and runs {@link FromSecurityFile}. */
  @Test
  void staysInstalledFromASecurityFile() throws Exception {
    File props = File.createTempFile("java", ".security");
    props.deleteOnExit();
    // The file adds the provider to the security provider list at position 13 through
    // java.security.properties.
    Files.writeString(props.toPath(), "security.provider.13=com.rsa.jsse.JsseProvider\n");
    // The child JVM shares this test's class path and prints to this test's console.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.security.properties=" + props, "-cp", System.getProperty("java.class.path"),
        FromSecurityFile.class.getName()).inheritIO().start();
    // The child exits with 0 only when its main method returns normally, so any failed assertion
    // there fails this test.
    assertEquals(0, p.waitFor());
  }

  /** Several contexts by the provider's name, then a connection of its server engine with a SunJSSE client. */
  static final class FromSecurityFile {
    public static void main(String[] args) throws Exception {
      for (int i = 0; i < 3; i++) {
        assertTrue(SSLContext.getInstance("TLS", "RsaJsse").getProvider() instanceof JsseProvider);
      }
      assertTrue(Security.getProvider("RsaJsse") instanceof JsseProvider);
      // The engines share a 2048-bit RSA key store built before the pair is made.
      SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
      SSLEngine[] e = SslEngineImplTest.pair(SslEngineImplTest.context("SunJSSE"),
          SslEngineImplTest.context("RsaJsse"), "TLSv1.2", "TLS_RSA_WITH_AES_128_GCM_SHA256");
      SslEngineImplTest.handshake(e[0], e[1]);
      byte[] hello = "hello".getBytes();
      // Data must cross the connection in both directions after the handshake.
      assertArrayEquals(hello, SslEngineImplTest.send(e[0], e[1], hello));
      assertArrayEquals(hello, SslEngineImplTest.send(e[1], e[0], hello));
    }
  }

  @Test
  void versionCommandPrintsProductAndCryptoStatus() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Standard output is captured and restored in finally, even if the version command throws.
    System.setOut(new PrintStream(buf, true));
    try {
      SSLJVersion.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // The expected banner uses %n through formatted, so it matches the platform's line separator
    // as the captured output does.
    assertEquals("SSL-J 6.2.4 31 July 2018%nNon-FIPS 140 compliant crypto available%n"
        .formatted() + "Production (non-evaluation) toolkit" + System.lineSeparator(), buf.toString());
  }
}
