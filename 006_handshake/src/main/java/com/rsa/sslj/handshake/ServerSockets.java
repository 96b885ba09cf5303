package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

public final class ServerSockets {
    public static SSLServerSocket createServerSocket(int port, SslSocketConfig config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port);
        configure(sock, config);

        return sock;
    }

    public static SSLServerSocket createServerSocket(int port, int backlog, SslSocketConfig config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog);
        configure(sock, config);

        return sock;
    }

    public static SSLServerSocket createServerSocket(int port, int backlog, InetAddress address, SslSocketConfig config) throws IOException {
        SSLServerSocket sock = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog, address);
        configure(sock, config);

        return sock;
    }

    private static void configure(SSLServerSocket sock, SslSocketConfig config) throws SocketException {
        // Act as the server side of the handshake
        sock.setUseClientMode(false);

        // Configure client authentication
        if (config.clientAuth.isClientAuthRequired())
            sock.setNeedClientAuth(true);
        else if (config.clientAuth.isClientAuthRequested())
            sock.setWantClientAuth(true);

        sock.setEnabledProtocols(config.protocols.getProtocols());
        sock.setEnabledCipherSuites(config.cipherSuites.getCipherSuites());

        sock.setReceiveBufferSize(config.receiveBufferSize);
    }
}
