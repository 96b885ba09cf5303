/*
 * Drives handshakes between engines of this provider and of SunJSSE over one keytool-made store
 * with two RSA keys, which serves as both key and trust material. The tests check renegotiation
 * begun by either side, that SNI and signature_algorithms pick the server key, that truncated_hmac
 * shortens record MACs, that max_fragment_length caps record size, and that a strict server
 * refuses a hello carrying no secure-renegotiation signal. Providers with changed security
 * properties come from withProperties, which loads the provider classes again in a fresh class
 * loader. The fragment test runs main in a child JVM started with jsse.enableMFLNExtension=true.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Renegotiation and hello extensions, between this provider's engines and against SunJSSE. */
class RenegotiationExtensionsTest {

  static final Provider OWN = new JsseProvider();
  /**
   * Security.getProvider returns null when no provider of that name is installed.
   */
  static final Provider SUN = Security.getProvider("SunJSSE");
  static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);
  static File store;
  static KeyStore keys;

  /** Two RSA keys: "alpha" for alpha.example signed SHA256withRSA, "beta" for beta.example signed SHA384withRSA. */
  @BeforeAll
  static void setUp() throws Exception {
    // Both keys go into the same PKCS12 file, which keys then holds loaded.
    store = new File(Files.createTempDirectory("ext").toFile(), "keys.p12");
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "alpha", "-keyalg", "RSA", "-keysize", "2048",
        "-sigalg", "SHA256withRSA", "-dname", "CN=alpha.example");
    KeyManagerFactoryTest.keytool(store, "-genkeypair", "-alias", "beta", "-keyalg", "RSA", "-keysize", "2048",
        "-sigalg", "SHA384withRSA", "-dname", "CN=beta.example,O=Example");
    keys = KeyManagerFactoryTest.load(store);
  }

  /** An engine of the provider's context over the test keys (SunJSSE limited to TLS 1.2, where renegotiation is). */
  static SSLEngine engine(Provider p, boolean client, String host) throws Exception {
    // SunJSSE gets its SunX509 key manager and this provider its X509 one; both read the same
    // store and password.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(p == SUN ? "SunX509" : "X509", p);
    kmf.init(keys, SslEngineImplTest.PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", p);
    // The same store serves as the trust store as well.
    tmf.init(keys);
    // SunJSSE gets a TLSv1.2 context, and this provider its "TLS" context.
    SSLContext ctx = SSLContext.getInstance(p == SUN ? "TLSv1.2" : "TLS", p);
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Host and port are peer hints only: clients get port 443 and servers 4000.
    SSLEngine e = ctx.createSSLEngine(host, client ? 443 : 4000);
    e.setUseClientMode(client);
    return e;
  }

  /**
   * A provider of its own class loader, so that TlsConfig reads the given security properties (name, value, ...)
   * as in a fresh JVM; the properties are restored once it is made.
   */
  static Provider withProperties(String... props) throws Exception {
    // props must be name, value pairs, or props[i + 1] is out of bounds; old keeps each prior
    // value at its name's even index, so two pairs fill old[0] and old[2].
    String[] old = new String[props.length];
    for (int i = 0; i < props.length; i += 2) {
      old[i] = Security.getProperty(props[i]);
      Security.setProperty(props[i], props[i + 1]);
    }
    try {
      // The loader reads the provider's classes from their own code location with the platform
      // loader as parent, so they are defined again instead of being shared with the copies
      // already loaded.
      URL classes = JsseProvider.class.getProtectionDomain().getCodeSource().getLocation();
      ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
      // Initializing TlsConfig here, while the properties are set, runs its static setup against
      // them.
      Class.forName(TlsConfig.class.getName(), true, loader);
      return (Provider) loader.loadClass(JsseProvider.class.getName()).getConstructor().newInstance();
    } finally {
      for (int i = 0; i < props.length; i += 2) {
        // Security.setProperty does not take null, so a property that had no value is reset to the
        // empty string.
        Security.setProperty(props[i], old[i] == null ? "" : old[i]);
      }
    }
  }

  /** Passes records both ways until neither engine has work left; unlike handshake() it begins nothing. */
  static void pump(SSLEngine a, SSLEngine b) throws Exception {
    // nets[side] holds the records that side writes and the other side reads; sink takes any
    // application data, which is dropped.
    ByteBuffer[] nets = { ByteBuffer.allocate(40000), ByteBuffer.allocate(40000) };
    ByteBuffer sink = ByteBuffer.allocate(40000);
    // At most 100 rounds; in each round both sides run their tasks, write once and read once.
    for (int i = 0; i < 100; i++) {
      boolean progress = false;
      for (int side = 0; side < 2; side++) {
        SSLEngine e = side == 0 ? a : b;
        for (Runnable task; (task = e.getDelegatedTask()) != null;) {
          task.run();
        }
        // Wrapping empty application data still produces handshake records while a handshake is
        // under way.
        progress |= e.wrap(ByteBuffer.allocate(0), nets[side]).bytesProduced() > 0;
        // flip turns the peer's buffer to reading, and compact keeps any unread bytes and turns it
        // back to writing.
        nets[1 - side].flip();
        progress |= e.unwrap(nets[1 - side], sink).bytesConsumed() > 0;
        nets[1 - side].compact();
      }
      // The pump stops only after a round that moved no bytes with both engines out of
      // handshaking, so a record still in flight is delivered first.
      if (!progress && a.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
          && b.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
        return;
      }
    }
    throw new AssertionError("renegotiation did not finish");
  }

  /**
   * Sends HELLO both ways and checks it arrives intact.
   */
  static void talk(SSLEngine client, SSLEngine server) throws Exception {
    assertArrayEquals(HELLO, SslEngineImplTest.send(client, server, HELLO));
    assertArrayEquals(HELLO, SslEngineImplTest.send(server, client, HELLO));
  }

  /** Either end renegotiates (renegotiation_info checked by both) with data before and after. */
  @Test
  void renegotiationStartedByEitherSide() throws Exception {
    // Each pair gives the client's provider, then the server's.
    Provider[][] peers = { { OWN, OWN }, { OWN, SUN }, { SUN, OWN } };
    for (Provider[] p : peers) {
      for (int starter = 0; starter < 2; starter++) {
        // A new engine pair for each case, so each renegotiation follows its own first handshake.
        SSLEngine[] e = { engine(p[0], true, "localhost"), engine(p[1], false, "client") };
        SslEngineImplTest.handshake(e[0], e[1]);
        talk(e[0], e[1]);
        // starter 0 is the client and 1 the server; beginHandshake must move it out of
        // NOT_HANDSHAKING before pump carries the new handshake.
        e[starter].beginHandshake();
        assertTrue(e[starter].getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING);
        pump(e[0], e[1]);
        // Data must still pass on the renegotiated session.
        talk(e[0], e[1]);
      }
    }
  }

  /** The host name the client names picks the server's certificate, from this provider's and SunJSSE's client. */
  @Test
  void serverNameChoosesTheServerKey() throws Exception {
    for (String name : new String[] { "alpha.example", "beta.example" }) {
      // This provider's client gets the name as its peer host, while SunJSSE's client keeps
      // localhost and is given the name as an explicit SNI host name.
      SSLEngine own = engine(OWN, true, name);
      SSLEngine sun = engine(SUN, true, "localhost");
      SSLParameters params = sun.getSSLParameters();
      params.setServerNames(List.of(new SNIHostName(name)));
      sun.setSSLParameters(params);
      for (SSLEngine client : new SSLEngine[] { own, sun }) {
        // A fresh server engine with no peer host for each client.
        SSLEngine server = engine(OWN, false, null);
        SslEngineImplTest.handshake(client, server);
        X509Certificate cert = (X509Certificate) client.getSession().getPeerCertificates()[0];
        // The expected alias is the name before its first dot, so "beta.example" must yield beta's
        // certificate.
        assertEquals(keys.getCertificate(name.substring(0, name.indexOf('.'))), cert);
      }
    }
  }

  /** A SunJSSE client offering one signature algorithm gets the key and ServerKeyExchange signed with it. */
  @Test
  void signatureAlgorithmsSteerTheServerSignature() throws Exception {
    for (String alg : new String[] { "SHA256withRSA", "SHA384withRSA" }) {
      SSLEngine client = engine(SUN, true, "localhost");
      SSLParameters params = client.getSSLParameters();
      // The constraints let through every use that is not a signature, any algorithm name without
      // "with", and among "with" names only alg, so the client offers that one signature
      // algorithm.
      params.setAlgorithmConstraints(new AlgorithmConstraints() {
        public boolean permits(Set<CryptoPrimitive> use, String name, AlgorithmParameters ap) {
          return !use.contains(CryptoPrimitive.SIGNATURE) || !name.contains("with") || name.equals(alg);
        }

        public boolean permits(Set<CryptoPrimitive> use, Key key) {
          return true;
        }

        public boolean permits(Set<CryptoPrimitive> use, String name, Key key, AlgorithmParameters ap) {
          return permits(use, name, ap);
        }
      });
      // A single ECDHE_RSA suite makes the server pick an RSA key.
      params.setCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
      client.setSSLParameters(params);
      SSLEngine server = engine(OWN, false, null);
      SslEngineImplTest.handshake(client, server);
      // alpha's certificate is signed SHA256withRSA and beta's SHA384withRSA, so the certificate's
      // own signature algorithm shows which key the server chose.
      assertEquals(alg, ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSigAlgName());
      talk(client, server);
    }
  }

  /** With truncated_hmac switched on at both ends, records carry a 10-byte MAC instead of SHA-1's 20. */
  @Test
  void truncatedHmacShortensRecords() throws Exception {
    // Both the client and the server switch are enabled in one provider, which serves both ends
    // below.
    Provider truncating = withProperties("com.rsa.sslj.tlsextensions.client.truncatedhmac", "enabled",
        "com.rsa.sslj.tlsextensions.server.truncatedhmac", "enabled");
    int[] sizes = new int[2];
    Provider[] providers = { OWN, truncating };
    for (int i = 0; i < 2; i++) {
      SSLEngine client = engine(providers[i], true, "localhost");
      SSLEngine server = engine(providers[i], false, "client");
      for (SSLEngine e : new SSLEngine[] { client, server }) {
        // The NULL-SHA suite adds no encryption or padding, so a record is its 5-byte header, the
        // plaintext and the MAC.
        e.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_NULL_SHA" });
      }
      SslEngineImplTest.handshake(client, server);
      ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
      client.wrap(ByteBuffer.wrap(HELLO), net);
      // The buffer's position after wrap is the size of the record written.
      sizes[i] = net.position();
      net.flip();
      ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
      server.unwrap(net, app);
      assertEquals(ByteBuffer.wrap(HELLO), app.flip());
      assertArrayEquals(HELLO, SslEngineImplTest.send(server, client, HELLO));
    }
    // 5 + 5 + 20 = 30 bytes with SHA-1's full MAC, and 5 + 5 + 10 = 20 with the truncated one.
    assertEquals(5 + HELLO.length + 20, sizes[0]);
    assertEquals(5 + HELLO.length + 10, sizes[1]);
  }

  /** This provider's server keeps to the 1024-byte fragments a SunJSSE client asks for (run in its own JVM). */
  @Test
  void maxFragmentLengthLimitsRecords() throws Exception {
    // The child runs this class's main with the store path and the same class path; its error
    // output is merged into its standard output.
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djsse.enableMFLNExtension=true", "-cp", System.getProperty("java.class.path"),
        RenegotiationExtensionsTest.class.getName(), store.getPath()).redirectErrorStream(true).start();
    String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    // On failure the assertion message is the child's output.
    assertEquals(0, child.waitFor(), out);
    // The number is the last line of output, after anything else the child printed.
    int largest = Integer.parseInt(out.substring(out.lastIndexOf('\n') + 1));
    // The length field counts the protected fragment, so it exceeds 1024 by the record's
    // protection overhead, here allowed up to 64 bytes.
    assertTrue(largest > 1024 && largest <= 1024 + 64, out);
  }

  /** The SunJSSE client side of maxFragmentLengthLimitsRecords: prints the largest record of 3000 bytes sent. */
  public static void main(String[] args) throws Exception {
    // The store path comes from the parent test as args[0].
    keys = KeyManagerFactoryTest.load(new File(args[0]));
    Security.addProvider(OWN);
    SSLEngine client = engine(SUN, true, "localhost");
    SSLParameters params = client.getSSLParameters();
    params.setMaximumPacketSize(1024 + 325); // SunJSSE asks for what is left after its record overhead
    client.setSSLParameters(params);
    SSLEngine server = engine(OWN, false, null);
    SslEngineImplTest.handshake(client, server);
    ByteBuffer net = ByteBuffer.allocate(40000);
    // 3000 bytes is more than two 1024-byte fragments.
    server.wrap(ByteBuffer.wrap(new byte[3000]), net);
    int largest = 0;
    // Walks the record headers: the length is the unsigned 16-bit value at offset 3 of each 5-byte
    // header, and the next record starts 5 + length bytes later.
    for (int p = 0; p < net.position(); p += 5 + (net.getShort(p + 3) & 0xffff)) {
      largest = Math.max(largest, net.getShort(p + 3) & 0xffff);
    }
    System.out.println(largest);
  }

  /**
   * The fault: with requireupdatedpeer set, this provider's server refuses a client hello that carries neither
   * renegotiation_info nor the SCSV (here this provider's hello with its SCSV overwritten on the way).
   */
  @Test
  void helloWithoutRenegotiationInfoIsRefusedWhenRequired() throws Exception {
    Provider strict = withProperties("com.rsa.ssl.server.compatibility.securerenegotiation.requireupdatedpeer",
        "enabled");
    // A normal handshake against the strict server comes first, showing it accepts this provider's
    // usual hello.
    SslEngineImplTest.handshake(engine(OWN, true, "localhost"), engine(strict, false, "client"));
    SSLEngine client = engine(OWN, true, "localhost");
    SSLEngine server = engine(strict, false, "client");
    ByteBuffer hello = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
    client.beginHandshake();
    client.wrap(ByteBuffer.allocate(0), hello);
    hello.flip();
    // The session ID length byte follows the 5-byte record header, 4-byte handshake header, 2-byte
    // version and 32-byte random, at offset 43; with an empty session ID, suites is 44, the offset
    // of the suite list's 2-byte length.
    int suites = 5 + 4 + 2 + 32 + 1 + hello.get(5 + 4 + 2 + 32);
    boolean found = false;
    // Walks the 2-byte suite codes and replaces 0x00ff, TLS_EMPTY_RENEGOTIATION_INFO_SCSV.
    for (int p = suites + 2; p < suites + 2 + hello.getShort(suites); p += 2) {
      if (hello.getShort(p) == 0x00ff) {
        hello.putShort(p, (short) 0xfefe); // a code no one knows
        found = true;
      }
    }
    // The client's hello must have carried the SCSV, or the edit tests nothing.
    assertTrue(found);
    server.beginHandshake();
    // Both the unwrap and the delegated tasks run inside assertThrows, since the refusal can come
    // from either.
    SSLException refused = assertThrows(SSLException.class, () -> {
      server.unwrap(hello, ByteBuffer.allocate(40000));
      for (Runnable task; (task = server.getDelegatedTask()) != null;) {
        task.run();
      }
    });
    // String.valueOf turns a null message into "null", so the check fails instead of throwing; the
    // exception's text is the failure message.
    assertTrue(String.valueOf(refused.getMessage()).contains("renegotiation_info"), refused.toString());
  }
}
