/*
 * Runs a loopback TLS round trip inside one process. A server thread and the main thread's client
 * share one SSLContext built from RsaJsse services, so the PKCS#12 file supplies both the server's
 * key and the trust anchors the client checks it against. The server thread reads one line and
 * writes it back. Main prints the session details and the echo, then joins the thread before
 * closing the listening socket.
 */
import com.rsa.jsse.JsseProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves one TLS connection on 127.0.0.1 with the RsaJsse provider, connects to it with the
 * same provider and prints the protocol, the cipher suite and the echoed line.
 * Usage: java -cp target/classes example/Echo.java keystore.p12 password [line]
 */
public class Echo {
    public static void main(String[] args) throws Exception {
        // The provider must be registered before the getInstance calls below name "RsaJsse", or
        // they throw NoSuchProviderException.
        Security.addProvider(new JsseProvider());
        // args[0] and args[1] are required, and fewer arguments end in
        // ArrayIndexOutOfBoundsException; the one password opens both the store and its private
        // keys.
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", "RsaJsse");
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "RsaJsse");
        // Trusting the same store lets the client accept the server's own certificate, even a
        // self-signed one, without a separate trust store.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "RsaJsse");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which the client later reads through
        // getLocalPort; the backlog of 1 suits the single connection, and the socket is bound to
        // loopback only.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            try (Socket peer = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(peer.getOutputStream(), "UTF-8"), true);
                // If the client closes before sending a line, readLine returns null and the text
                // "null" is echoed; the autoflush writer sends the line at once.
                out.println(in.readLine());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();

        try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                .createSocket("127.0.0.1", server.getLocalPort())) {
            // The handshake runs before any data, so the session queried next already reports the
            // negotiated protocol and suite.
            client.startHandshake();
            System.out.println("Protocol: " + client.getSession().getProtocol());
            System.out.println("Cipher suite: " + client.getSession().getCipherSuite());
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // Without a third argument, a fixed greeting is sent.
            out.println(args.length > 2 ? args[2] : "Hello over TLS");
            System.out.println("Echoed: " + in.readLine());
        }
        // Server-side failures are only printed inside the thread; join just waits for it to
        // finish.
        serving.join();
        server.close();
    }
}
