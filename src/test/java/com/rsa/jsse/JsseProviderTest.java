package com.rsa.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class JsseProviderTest {

  @Test
  void installsUnderItsNameAndModes() throws Exception {
    JsseProvider p = new JsseProvider();
    assertEquals("RsaJsse", p.getName());
    assertEquals(FIPS140Mode.NON_FIPS140_MODE, p.getFips140Mode());
    try {
      Security.addProvider(p);
      assertTrue(Security.getProvider("RsaJsse") == p);
      for (String name : new String[] { "TLS", "SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "Default" }) {
        assertSame(p, SSLContext.getInstance(name, "RsaJsse").getProvider(), name);
      }
      assertSame(p, KeyManagerFactory.getInstance("X509", "RsaJsse").getProvider());
      assertSame(p, TrustManagerFactory.getInstance("PKIX", "RsaJsse").getProvider());
    } finally {
      Security.removeProvider("RsaJsse");
    }
    JsseProvider fips = new JsseProvider(FIPS140Mode.FIPS140_SSL_MODE, FIPS140Role.USER_ROLE);
    assertEquals("RsaJsse/FIPS140_SSL/USER", fips.getName());
    assertEquals(FIPS140Mode.FIPS140_SSL_MODE, fips.getFips140Mode());
  }

  @Test
  void versionCommandPrintsProductAndCryptoStatus() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      SSLJVersion.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("SSL-J 6.2.4 31 July 2018%nNon-FIPS 140 compliant crypto available%n"
        .formatted() + "Production (non-evaluation) toolkit" + System.lineSeparator(), buf.toString());
  }
}
