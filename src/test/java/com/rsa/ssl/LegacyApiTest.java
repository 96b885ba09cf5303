/*
 * Tests the com.rsa.ssl API on top of the JSSE layer: how suite objects name themselves, the
 * rejection of unknown, null and empty suite choices, and a full exchange over a loopback socket.
 * The exchange creates an RSA key and self-signed certificate with keytool, installs them on a
 * server configuration, has both sides trust that certificate, and echoes one line between them.
 */
package com.rsa.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.ssl.ciphers.ECDHE_RSA_With_AES_128_CBC_SHA;
import com.rsa.ssl.ciphers.ECDHE_RSA_With_AES_128_GCM_SHA256;
import com.rsa.ssl.ciphers.ECDH_Anon_With_AES_256_CBC_SHA;
import com.rsa.ssl.ciphers.Null_With_Null_Null;
import com.rsa.sslj.asn1.SSLConfiguration;
import com.rsa.sslj.asn1.SslServerSockets;
import com.rsa.sslj.asn1.SslSockets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older com.rsa.ssl API over the JSSE layer. */
class LegacyApiTest {

    /**
     * Both sides are limited to these two suites, so the negotiated suite must be one of them.
     */
    private static final CipherSuite[] CHOSEN = {
        ECDHE_RSA_With_AES_128_GCM_SHA256.INSTANCE, ECDHE_RSA_With_AES_128_CBC_SHA.INSTANCE
    };

    @TempDir
    Path dir;

    @Test
    void suitesGiveTheirNames() {
        // toString gives the class-style name, while getJsseCipherSuiteName gives the standard
        // JSSE name.
        assertEquals("ECDHE_RSA_With_AES_128_CBC_SHA", ECDHE_RSA_With_AES_128_CBC_SHA.INSTANCE.toString());
        assertEquals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                ECDHE_RSA_With_AES_128_CBC_SHA.INSTANCE.getJsseCipherSuiteName(0x0301));
        assertEquals("TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
                ECDH_Anon_With_AES_256_CBC_SHA.INSTANCE.getJsseCipherSuiteName(0));
        assertSame(ECDHE_RSA_With_AES_128_GCM_SHA256.INSTANCE,
                CipherSuiteLists.getCipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
    }

    @Test
    void unknownAndNullSuitesRefused() {
        assertThrows(IllegalArgumentException.class, () -> CipherSuiteLists.getCipherSuite("TLS_NO_SUCH_SUITE"));
        SSLConfiguration config = new SSLConfiguration();
        // A list holding only the null suite and an empty list are both refused with SSLException.
        assertThrows(SSLException.class,
                () -> config.sessionHandler.setCipherSuites(new CipherSuite[] {Null_With_Null_Null.INSTANCE}));
        assertThrows(SSLException.class, () -> config.sessionHandler.setCipherSuites(new CipherSuite[0]));
    }

    @Test
    void clientAndServerExchangeData() throws Exception {
        File store = dir.resolve("server.p12").toFile();
        // keytool writes a PKCS12 store holding a 2048-bit RSA key and a self-signed certificate
        // for localhost, under the test's temporary directory.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey("server", "changeit".toCharArray());
        byte[] cert = ks.getCertificate("server").getEncoded();

        SSLConfiguration server = configure();
        // The server's chain is just the self-signed certificate, with its private key in PKCS#8
        // form.
        server.handshakeConfig.installPkcs8CertChain(new byte[][] {cert}, key.getEncoded(), null);
        server.trustAnchors.addCertificate(cert);
        SSLConfiguration client = configure();
        // Each side trusts the same self-signed certificate, so it also serves as the trust
        // anchor.
        client.trustAnchors.addCertificate(cert);

        // Port 0 takes any free port, with a backlog of one, on the loopback address.
        try (SSLServerSocket ss = SslServerSockets.createServerSocket(0, 1, InetAddress.getLoopbackAddress(), server)) {
            // The server side runs on another thread, reads one line, echoes it back with a prefix
            // and returns the line it read.
            CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("echo " + line);
                    return line;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (SSLSocket s = SslSockets.createSocket3(InetAddress.getLoopbackAddress(), ss.getLocalPort(), client)) {
                new PrintWriter(s.getOutputStream(), true).println("hello");
                String back = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                assertEquals("echo hello", back);
                List<String> chosen = Arrays.asList(CHOSEN[0].getJsseCipherSuiteName(0), CHOSEN[1].getJsseCipherSuiteName(0));
                // The negotiated suite is passed as the failure message, so a mismatch shows which
                // suite was chosen.
                assertTrue(chosen.contains(s.getSession().getCipherSuite()), s.getSession().getCipherSuite());
            }
            // get waits for the server thread and rethrows any error it hit.
            assertEquals("hello", served.get());
        }
    }

    private static SSLConfiguration configure() throws SSLException {
        // Both sides get fresh parameters and the same two allowed suites.
        SSLConfiguration config = new SSLConfiguration();
        config.setParams(new SSLParams());
        config.sessionHandler.setCipherSuites(CHOSEN);
        return config;
    }
}
