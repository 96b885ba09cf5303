/*
 * Creates server sockets from a configuration's server socket factory and applies the same
 * settings to each: server handshake role, client authentication, enabled protocols and cipher
 * suites, and receive buffer size.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

public final class SslServerSockets {
    public static SSLServerSocket createServerSocket(int port, SSLConfiguration config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port);
        configure(sock, config);

        return sock;
    }

    public static SSLServerSocket createServerSocket(int port, int backlog, SSLConfiguration config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog);
        configure(sock, config);

        return sock;
    }

    public static SSLServerSocket createServerSocket(int port, int backlog, InetAddress address, SSLConfiguration config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog, address);
        configure(sock, config);

        return sock;
    }

    /**
     * Client authentication is set to need when required, or else to want when requested; with
     * neither, the socket's own default is left as it is.
     */
    private static void configure(SSLServerSocket sock, SSLConfiguration config) throws SocketException {
        // Act as the server side of the handshake
        sock.setUseClientMode(false);

        // Configure client authentication
        if (config.clientAuth.isRequired())
            sock.setNeedClientAuth(true);
        else if (config.clientAuth.isRequested())
            sock.setWantClientAuth(true);

        sock.setEnabledProtocols(config.serviceLocator.getVersionNames());
        sock.setEnabledCipherSuites(config.sessionHandler.getCipherSuiteNames());

        // The receive buffer is sized to the configured maximum fragment size; ServerSocket
        // rejects a value of zero or less with IllegalArgumentException.
        sock.setReceiveBufferSize(config.maxFragmentSize);
    }
}
