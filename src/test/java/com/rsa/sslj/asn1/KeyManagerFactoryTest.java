package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

/** J11: the provider's X509 key manager factory over a keytool-made key store. */
class KeyManagerFactoryTest {

  static final String PASS = "changeit";

  /** Runs the JDK's keytool with the store and password options added. */
  static void keytool(File store, String... args) throws Exception {
    String[] cmd = new String[args.length + 7];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    System.arraycopy(new String[] { "-keystore", store.getPath(), "-storetype", "PKCS12",
        "-storepass", PASS, "-keypass", PASS }, 0, cmd, args.length + 1, 6);
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  static KeyStore load(File store) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      ks.load(in, PASS.toCharArray());
    }
    return ks;
  }

  @Test
  void choosesAliasByKeyType() throws Exception {
    File store = new File(Files.createTempDirectory("km").toFile(), "keys.p12");
    keytool(store, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=rsa");
    keytool(store, "-genkeypair", "-alias", "ec", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=ec", "-ext", "ku=digitalSignature");

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", new JsseProvider());
    kmf.init(load(store), PASS.toCharArray());
    X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];

    assertEquals("rsa", km.chooseServerAlias("RSA", null, null));
    assertEquals("ec", km.chooseServerAlias("ECDSA", null, null));
    assertNull(km.chooseServerAlias("DSA", null, null));
    assertEquals("ec", km.chooseClientAlias(new String[] { "DSA", "ECDSA" }, null, null));
    assertEquals("EC", km.getPrivateKey("ec").getAlgorithm());
    assertEquals("CN=rsa", km.getCertificateChain("rsa")[0].getSubjectX500Principal().getName());
  }
}
