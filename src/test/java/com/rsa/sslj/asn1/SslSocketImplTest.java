/*
 * Runs this provider's SSLSocket and SSLServerSocket against SunJSSE sockets in each direction and
 * against each other, over loopback on a free port. For each version, serve accepts on a single
 * pool thread while the test thread connects as client. Each connection sends one line, gets it
 * echoed and records its session, and the sessions of both ends are then compared. setUp fills the
 * key store shared through SslEngineImplTest.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rsa.jsse.JsseProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sockets of this provider against the JDK's SunJSSE sockets and against each other on 127.0.0.1. */
class SslSocketImplTest {

  @BeforeAll
  static void setUp() throws Exception {
    Security.addProvider(new JsseProvider());
    SslEngineImplTest.keys = SslEngineImplTest.makeKeyStore("RSA", "2048");
  }

  @AfterAll
  static void tearDown() {
    Security.removeProvider("RsaJsse");
  }

  /** Serves {@code count} connections, echoing one line each; returns the sessions seen. */
  private static Future<SSLSession[]> serve(ExecutorService pool, SSLServerSocket server, int count) {
    // Connections are accepted one after another on the pool's only thread, and each socket is
    // closed before the next accept.
    return pool.submit(() -> {
      SSLSession[] sessions = new SSLSession[count];
      for (int i = 0; i < count; i++) {
        try (Socket peer = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
          // Autoflush is on, so println sends the echoed line at once.
          PrintWriter out = new PrintWriter(new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8), true);
          out.println(in.readLine());
          // The session is read after the echo, by which time the handshake on this socket has
          // completed.
          sessions[i] = ((SSLSocket) peer).getSession();
        }
      }
      return sessions;
    });
  }

  private static SSLSession talk(SSLContext ctx, int port, String version, String suite) throws Exception {
    // Protocol and suite are set before startHandshake, so the handshake runs with exactly these;
    // the session is returned before try-with-resources closes the socket.
    try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
      s.setEnabledProtocols(new String[] { version });
      s.setEnabledCipherSuites(new String[] { suite });
      s.startHandshake();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      out.println("ping " + version);
      assertEquals("ping " + version, in.readLine());
      return s.getSession();
    }
  }

  /**
   * {@code count} connections on each version, each with its TLS_RSA suite; with two, the second
   * resumes the first session (the JDK's own peers resume only sessions with the extended master
   * secret, which this provider lacks, so they get one).
   */
  private static void connect(SSLContext serverCtx, SSLContext clientCtx, int count) throws Exception {
    ExecutorService pool = Executors.newSingleThreadExecutor();
    // Port 0 takes a free port, and the backlog of 2 can queue the connections of one resuming
    // run.
    try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory()
        .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
      for (String[] v : SslEngineImplTest.VERSIONS) {
        // One server socket serves every version; its enabled protocol and suite are changed
        // before each round of accepts.
        server.setEnabledProtocols(new String[] { v[0] });
        server.setEnabledCipherSuites(new String[] { v[1] });
        Future<SSLSession[]> served = serve(pool, server, count);
        SSLSession[] onClient = new SSLSession[count];
        for (int i = 0; i < count; i++) {
          onClient[i] = talk(clientCtx, server.getLocalPort(), v[0], v[1]);
        }
        // get waits for the server task, and a failure there comes out as an ExecutionException.
        SSLSession[] onServer = served.get();
        SslEngineImplTest.checkSessions(onClient[0], onServer[0], v[0], v[1]);
        assertArrayEquals(onClient[0].getId(), onServer[0].getId());
        if (count == 2) {
          assertArrayEquals(onClient[0].getId(), onClient[1].getId());
          assertArrayEquals(onServer[0].getId(), onServer[1].getId());
          // The resumed session must still be in the server context's session cache after both
          // connections.
          assertNotNull(serverCtx.getServerSessionContext().getSession(onClient[0].getId()));
        }
      }
    } finally {
      // By now try-with-resources has closed the server socket, which ends any pending accept, and
      // shutdownNow stops the pool thread.
      pool.shutdownNow();
    }
  }

  @Test
  void serverSocketServesSunJsseClient() throws Exception {
    connect(SslEngineImplTest.context("RsaJsse"), SslEngineImplTest.context("SunJSSE"), 1);
  }

  @Test
  void clientSocketTalksToSunJsseServer() throws Exception {
    connect(SslEngineImplTest.context("SunJSSE"), SslEngineImplTest.context("RsaJsse"), 1);
  }

  @Test
  void ownSocketsResumeTheCachedSession() throws Exception {
    connect(SslEngineImplTest.context("RsaJsse"), SslEngineImplTest.context("RsaJsse"), 2);
  }
}
