package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12: the provider's trust manager factories over keytool-made chains. */
class TrustManagerFactoryTest {

  static X509Certificate ca, ee, rogue, ecCa, ecEe;
  static KeyStore trusted;
  static final JsseProvider PROVIDER = new JsseProvider();

  /** Makes a key pair in its own store; when signer is given, has its certificate signed by it. */
  static X509Certificate make(File dir, String alias, String signer, String... keyArgs) throws Exception {
    File store = new File(dir, alias + ".p12");
    String[] gen = new String[keyArgs.length + 5];
    System.arraycopy(new String[] { "-genkeypair", "-alias", alias, "-dname", "CN=" + alias }, 0, gen, 0, 5);
    System.arraycopy(keyArgs, 0, gen, 5, keyArgs.length);
    KeyManagerFactoryTest.keytool(store, gen);
    if (signer != null) {
      File req = new File(dir, alias + ".csr");
      KeyManagerFactoryTest.keytool(store, "-certreq", "-alias", alias, "-file", req.getPath());
      KeyManagerFactoryTest.keytool(new File(dir, signer + ".p12"), "-gencert", "-alias", signer,
          "-infile", req.getPath(), "-outfile", new File(dir, alias + ".cer").getPath());
      try (java.io.FileInputStream in = new java.io.FileInputStream(new File(dir, alias + ".cer"))) {
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
    }
    return (X509Certificate) KeyManagerFactoryTest.load(store).getCertificate(alias);
  }

  @BeforeAll
  static void setUp() throws Exception {
    File dir = Files.createTempDirectory("tm").toFile();
    ca = make(dir, "ca", null, "-keyalg", "RSA", "-keysize", "2048", "-ext", "bc:c");
    ee = make(dir, "ee", "ca", "-keyalg", "RSA", "-keysize", "2048");
    rogue = make(dir, "rogue", null, "-keyalg", "RSA", "-keysize", "2048");
    ecCa = make(dir, "ecca", null, "-keyalg", "EC", "-groupname", "secp384r1", "-ext", "bc:c");
    ecEe = make(dir, "ecee", "ecca", "-keyalg", "EC", "-groupname", "secp256r1");
    trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("ca", ca);
    trusted.setCertificateEntry("ecca", ecCa);
  }

  static X509TrustManager trustManager(String algorithm) throws Exception {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm, PROVIDER);
    tmf.init(trusted);
    return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  @Test
  void pkixAcceptsTrustedChainAndRefusesOthers() throws Exception {
    X509TrustManager tm = trustManager("PKIX");
    tm.checkServerTrusted(new X509Certificate[] { ee, ca }, "ECDHE_RSA");
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { rogue }, "RSA"));
  }

  @Test
  void x509V1ChecksSignatureChain() throws Exception {
    X509TrustManager tm = trustManager("X509V1");
    tm.checkServerTrusted(new X509Certificate[] { ee }, "RSA");
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { rogue }, "RSA"));
  }

  @Test
  void ocspParametersMakeRevocationChecked() throws Exception {
    OCSPResponderConfig responder = new OCSPResponderConfig();
    responder.setResponderURL("http://127.0.0.1:9/");
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
    tmf.init(new CertPathTrustManagerParameters(new CertPathWithOCSPParameters(
        new PKIXBuilderParameters(trusted, null),
        new OCSPWithRespondersParameters(Collections.singletonList(responder)))));
    X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
    // no responder answers, so the revocation status is unknown and the chain is refused
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { ee, ca }, "RSA"));
  }

  @Test
  void suiteBRefusesRsaChain() throws Exception {
    X509TrustManager tm = trustManager("PKIX-SuiteBTLS");
    tm.checkServerTrusted(new X509Certificate[] { ecEe, ecCa }, "ECDHE_ECDSA");
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { ee, ca }, "ECDHE_ECDSA"));
  }
}
