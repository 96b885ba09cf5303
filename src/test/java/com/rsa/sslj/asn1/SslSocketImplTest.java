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

/** Sockets of this provider against the JDK's SunJSSE sockets on 127.0.0.1. */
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
    return pool.submit(() -> {
      SSLSession[] sessions = new SSLSession[count];
      for (int i = 0; i < count; i++) {
        try (Socket peer = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
          PrintWriter out = new PrintWriter(new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8), true);
          out.println(in.readLine());
          sessions[i] = ((SSLSocket) peer).getSession();
        }
      }
      return sessions;
    });
  }

  private static SSLSession talk(SSLContext ctx, int port) throws Exception {
    try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
      s.startHandshake();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      out.println("ping");
      assertEquals("ping", in.readLine());
      return s.getSession();
    }
  }

  /**
   * Two connections; the second resumes the first session when {@code resume} (the JDK's own
   * peers here resume only sessions with the extended master secret, which this provider lacks).
   */
  private static void connectTwice(SSLContext serverCtx, SSLContext clientCtx, boolean resume) throws Exception {
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory()
        .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
      Future<SSLSession[]> served = serve(pool, server, 2);
      SSLSession first = talk(clientCtx, server.getLocalPort());
      SSLSession second = talk(clientCtx, server.getLocalPort());
      SSLSession[] onServer = served.get();
      assertEquals("TLSv1.2", first.getProtocol());
      assertEquals(first.getCipherSuite(), onServer[0].getCipherSuite());
      assertArrayEquals(first.getId(), onServer[0].getId());
      if (resume) {
        assertArrayEquals(first.getId(), second.getId());
        assertArrayEquals(onServer[0].getId(), onServer[1].getId());
        assertNotNull(serverCtx.getServerSessionContext().getSession(first.getId()));
      }
    } finally {
      pool.shutdownNow();
    }
  }

  @Test
  void serverSocketServesSunJsseClient() throws Exception {
    connectTwice(SslEngineImplTest.context("RsaJsse"), SslEngineImplTest.context("SunJSSE"), false);
  }

  @Test
  void clientSocketTalksToSunJsseServer() throws Exception {
    connectTwice(SslEngineImplTest.context("SunJSSE"), SslEngineImplTest.context("RsaJsse"), false);
  }

  @Test
  void ownSocketsResumeTheCachedSession() throws Exception {
    connectTwice(SslEngineImplTest.context("RsaJsse"), SslEngineImplTest.context("RsaJsse"), true);
  }
}
