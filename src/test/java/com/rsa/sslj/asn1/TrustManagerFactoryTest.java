/*
 * Builds the certificates once in setUp by running keytool through KeyManagerFactoryTest's helpers
 * in a temporary directory, and adds a version-1 copy of the root made by re-encoding and
 * re-signing its DER by hand. Each test then asks the provider for a PKIX, X509V1 or
 * PKIX-SuiteBTLS trust manager and checks which server chains pass and which throw
 * CertificateException. Every test reads the static certificates and store filled by setUp. The
 * revocation test sets the ocsp.enable security property and puts it back to false in a finally
 * block. The OCSP test counts connections to a loopback listener to show that the configured
 * responder URL is used.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsse.JsseProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's trust manager factories over keytool-made chains. */
class TrustManagerFactoryTest {

  /**
   * stray, expired and encipherOnly all certify ee's key again, so they differ from ee only in
   * issuer, validity or key usage.
   */
  static X509Certificate ca, ee, rogue, stray, expired, encipherOnly, v1Ca, ecCa, ecEe;
  /**
   * Holds ca and ecCa as trusted certificate entries; every PKIX test anchors on it.
   */
  static KeyStore trusted;
  /**
   * Passed straight to getInstance, so it is used without being registered in Security.
   */
  static final JsseProvider PROVIDER = new JsseProvider();

  /** Makes a key pair in its own store; when signer is given, has its certificate signed by it. */
  static X509Certificate make(File dir, String alias, String signer, String... keyArgs) throws Exception {
    File store = new File(dir, alias + ".p12");
    // Five fixed options come first and the caller's key options follow; four keyArgs give a
    // nine-element command.
    String[] gen = new String[keyArgs.length + 5];
    System.arraycopy(new String[] { "-genkeypair", "-alias", alias, "-dname", "CN=" + alias }, 0, gen, 0, 5);
    System.arraycopy(keyArgs, 0, gen, 5, keyArgs.length);
    KeyManagerFactoryTest.keytool(store, gen);
    if (signer != null) {
      // The request goes to alias.csr in dir, the name sign reads back, so sign needs make to have
      // run for that alias first.
      KeyManagerFactoryTest.keytool(store, "-certreq", "-alias", alias, "-file", new File(dir, alias + ".csr").getPath());
      return sign(dir, alias, signer);
    }
    // A self-signed key returns the certificate keytool stored beside it.
    return (X509Certificate) KeyManagerFactoryTest.load(store).getCertificate(alias);
  }

  /** Has the signer certify the key of a certificate request made by make, with certArgs added to -gencert. */
  static X509Certificate sign(File dir, String alias, String signer, String... certArgs) throws Exception {
    // A unique temp name lets one request be signed several times without overwriting; setUp signs
    // ee's request four times.
    File cer = File.createTempFile(alias + "-by-" + signer, ".cer", dir);
    String[] gen = { "-gencert", "-alias", signer, "-infile", new File(dir, alias + ".csr").getPath(),
        "-outfile", cer.getPath() };
    // The seven fixed options stay in front and certArgs are copied in after them; with no
    // certArgs the copy does nothing.
    gen = Arrays.copyOf(gen, gen.length + certArgs.length);
    System.arraycopy(certArgs, 0, gen, 7, certArgs.length);
    // Running in the signer's own store makes the signer's key do the signing.
    KeyManagerFactoryTest.keytool(new File(dir, signer + ".p12"), gen);
    try (FileInputStream in = new FileInputStream(cer)) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  static KeyStore trustStore(X509Certificate... certs) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // A KeyStore must be loaded before entries can be set; null loads an empty one.
    ks.load(null, null);
    for (X509Certificate cert : certs) {
      // The subject DN is the alias, so two certificates with the same subject would leave only
      // the last.
      ks.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
    }
    return ks;
  }

  /** DER content start and end of the element at off. */
  private static int[] tlv(byte[] b, int off) {
    // A length byte below 0x80 is the length itself; above it, its low bits count the length bytes
    // that follow. For 30 82 01 0a at off 0, n is 2, len becomes 0x010a = 266 and the result is
    // {4, 270}.
    int len = b[off + 1] & 0xff, start = off + 2;
    if (len > 0x80) {
      for (int n = len - 0x80, i = len = 0; i < n; i++) {
        len = (len << 8) | (b[start++] & 0xff);
      }
    }
    return new int[] { start, start + len };
  }

  /**
   * Writes the tag, then the length of the joined parts, then the parts. A length under 128 takes
   * one byte; any other uses the two-byte 0x82 form, so content must stay below 65536 bytes. For
   * 300 bytes of content the length is 82 01 2c.
   */
  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    Arrays.stream(parts).forEach(content::writeBytes);
    int n = content.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    out.writeBytes(n < 0x80 ? new byte[] { (byte) n } : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n });
    out.writeBytes(content.toByteArray());
    return out.toByteArray();
  }

  /** keytool makes only version 3 certificates: re-signs one without its version and extensions fields. */
  static X509Certificate toV1(X509Certificate cert, PrivateKey key) throws Exception {
    byte[] tbs = cert.getTBSCertificate(), sigAlg = null;
    ByteArrayOutputStream fields = new ByteArrayOutputStream();
    // Starts at the content of the outer TBSCertificate SEQUENCE and steps from one top-level
    // field to the next.
    for (int off = tlv(tbs, 0)[0], end; off < tbs.length; off = end) {
      end = tlv(tbs, off)[1];
      int tag = tbs[off] & 0xff;
      // Drops the [0] version and [3] extensions fields; with no version field the certificate
      // decodes as version 1.
      if (tag != 0xa0 && tag != 0xa3) {
        byte[] field = Arrays.copyOfRange(tbs, off, end);
        // The serial is an INTEGER, so the first SEQUENCE is the signature AlgorithmIdentifier; it
        // is reused as the outer signatureAlgorithm, which has to match it.
        sigAlg = sigAlg == null && tag == 0x30 ? field : sigAlg;
        fields.writeBytes(field);
      }
    }
    byte[] v1Tbs = der(0x30, fields.toByteArray());
    // Signs with the same algorithm and with ca's own key, so v1Ca keeps ca's key, subject and
    // issuer and still verifies as self-signed.
    Signature signer = Signature.getInstance(cert.getSigAlgName());
    signer.initSign(key);
    signer.update(v1Tbs);
    // The BIT STRING content begins with a zero byte giving the count of unused bits.
    byte[] cer = der(0x30, v1Tbs, sigAlg, der(0x03, new byte[1], signer.sign()));
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cer));
  }

  @BeforeAll
  static void setUp() throws Exception {
    File dir = Files.createTempDirectory("tm").toFile();
    // bc:c marks the key as a CA in basic constraints, which path validation needs of ee's issuer.
    ca = make(dir, "ca", null, "-keyalg", "RSA", "-keysize", "2048", "-ext", "bc:c");
    ee = make(dir, "ee", "ca", "-keyalg", "RSA", "-keysize", "2048");
    rogue = make(dir, "rogue", null, "-keyalg", "RSA", "-keysize", "2048", "-ext", "bc:c");
    // ee's key certified again: by an unknown root, expired two days ago, for key encipherment only
    stray = sign(dir, "ee", "rogue");
    expired = sign(dir, "ee", "ca", "-startdate", "-3d", "-validity", "1");
    encipherOnly = sign(dir, "ee", "ca", "-ext", "ku=keyEncipherment");
    // Because v1Ca carries ca's key and name, ee, signed by ca, chains to it as well.
    v1Ca = toV1(ca, (PrivateKey) KeyManagerFactoryTest.load(new File(dir, "ca.p12"))
        .getKey("ca", KeyManagerFactoryTest.PASS.toCharArray()));
    // A P-384 root over a P-256 leaf, the EC chain the Suite B test expects to pass.
    ecCa = make(dir, "ecca", null, "-keyalg", "EC", "-groupname", "secp384r1", "-ext", "bc:c");
    ecEe = make(dir, "ecee", "ecca", "-keyalg", "EC", "-groupname", "secp256r1");
    trusted = trustStore(ca, ecCa);
  }

  static X509TrustManager trustManager(String algorithm, KeyStore store) throws Exception {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm, PROVIDER);
    tmf.init(store);
    // The first trust manager is used and cast to X509TrustManager.
    return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  @Test
  void pkixAcceptsChainToTrustedRoot() throws Exception {
    trustManager("PKIX", trusted).checkServerTrusted(new X509Certificate[] { ee, ca }, "ECDHE_RSA");
  }

  @Test
  void pkixRefusesUnknownRootExpiredCertificateAndWrongKeyUsage() throws Exception {
    X509TrustManager tm = trustManager("PKIX", trusted);
    // With the RSA auth type the leaf's key encrypts the premaster secret, so keyEncipherment
    // alone is enough.
    tm.checkServerTrusted(new X509Certificate[] { encipherOnly, ca }, "RSA");
    // The chain is sound but ends at rogue, which the store does not hold.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { stray, rogue }, "RSA"));
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { expired, ca }, "RSA"));
    // RSA key exchange needs keyEncipherment, ECDHE_RSA needs digitalSignature
    assertThrows(CertificateException.class,
        () -> tm.checkServerTrusted(new X509Certificate[] { encipherOnly, ca }, "ECDHE_RSA"));
  }

  @Test
  void x509V1AcceptsV1Root() throws Exception {
    // Confirms that toV1 really produced a version 1 certificate.
    assertEquals(1, v1Ca.getVersion());
    X509TrustManager tm = trustManager("X509V1", trustStore(v1Ca));
    tm.checkServerTrusted(new X509Certificate[] { ee, v1Ca }, "RSA");
    // A chain of ee alone passes because its issuer is itself the trust anchor.
    tm.checkServerTrusted(new X509Certificate[] { ee }, "RSA");
    // rogue is self-signed by a key that no anchor matches.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { rogue }, "RSA"));
  }

  @Test
  void revocationIsOffUnlessOcspEnable() throws Exception {
    X509Certificate[] chain = { ee, ca };
    // With the property not yet set the same chain passes, so the failure below comes from
    // revocation checking.
    trustManager("PKIX", trusted).checkServerTrusted(chain, "RSA");
    Security.setProperty("ocsp.enable", "true");
    try {
      // ee names no responder and no CRL, so with revocation on its status is unknown
      X509TrustManager tm = trustManager("PKIX", trusted);
      assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA"));
    } finally {
      // Set back to false rather than to any earlier value.
      Security.setProperty("ocsp.enable", "false");
    }
  }

  @Test
  void ocspParametersReachTheValidator() throws Exception {
    AtomicInteger asked = new AtomicInteger();
    // Port 0 takes a free port; the listener binds only to loopback with a backlog of 5.
    try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      // a responder that hangs up on every request
      Thread responderThread = new Thread(() -> {
        try {
          while (true) {
            java.net.Socket request = listener.accept();
            asked.incrementAndGet();
            // Closing without a reply makes every OCSP request fail.
            request.close();
          }
        } catch (IOException closed) {
          // the test is over
        }
      });
      // As a daemon the thread cannot keep the JVM running; accept throws once try-with-resources
      // closes the listener, which ends the loop.
      responderThread.setDaemon(true);
      responderThread.start();
      OCSPResponderConfig responder = new OCSPResponderConfig();
      responder.setResponderURL("http://127.0.0.1:" + listener.getLocalPort() + "/");
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
      tmf.init(new CertPathTrustManagerParameters(new CertPathWithOCSPParameters(
          new PKIXBuilderParameters(trusted, null),
          new OCSPWithRespondersParameters(Collections.singletonList(responder)))));
      X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
      // Validation fails because the responder never answers.
      assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { ee, ca }, "RSA"));
    }
    // Read after the listener is closed; any count above zero shows the request reached the
    // configured URL.
    assertTrue(asked.get() > 0, "the configured OCSP responder was asked");
  }

  @Test
  void suiteBRefusesRsaChain() throws Exception {
    X509TrustManager tm = trustManager("PKIX-SuiteBTLS", trusted);
    // The all-EC chain passes under Suite B.
    tm.checkServerTrusted(new X509Certificate[] { ecEe, ecCa }, "ECDHE_ECDSA");
    // The RSA chain is refused even though ca is trusted in the same store.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { ee, ca }, "ECDHE_ECDSA"));
  }
}
