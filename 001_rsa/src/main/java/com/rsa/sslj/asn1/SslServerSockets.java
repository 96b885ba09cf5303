package com.rsa.sslj.asn1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

/**
 * Holds factory methods for the creation of JSSE server sockets, using the
 * configuration information supplied to each method.
 */
public final class SslServerSockets {

    /**
     * Static factory method to create an {@link SSLServerSocket} using the
     * specified {@link SSLConfiguration}.
     * <p>
     * Creates a server socket on a specified port. A port number of
     * <code>0</code> means that the port number is automatically allocated,
     * typically from an ephemeral port range.
     * <P>
     * The server socket is configured with the settings of the
     * {@link SSLConfiguration}.
     *
     * @param port  the port number, or <code>0</code> to use an automatically
     *              allocated port.
     */
    public static SSLServerSocket createServerSocket(final int port,
        final SSLConfiguration configuration) throws IOException {

        // The configuration's factory must produce SSLServerSocket instances. Anything else fails
        // this cast with a ClassCastException.
        final SSLServerSocket socket = (SSLServerSocket)
            configuration.getServerSocketFactory().createServerSocket(port);
        // Settings are applied before the socket is returned, so no connection can be accepted
        // with only the factory defaults.
        configureSocket(socket, configuration);

        return socket;
    }

    /**
     * Static factory method to create an {@link SSLServerSocket} using the
     * specified {@link SSLConfiguration}.
     * <p>
     * Creates a server socket and binds it to the specified local port number,
     * with the specified backlog. A port number of <code>0</code> means that the
     * port number is automatically allocated, typically from an ephemeral port
     * range.
     * <P>
     * The <code>backlog</code> argument is the requested maximum number of
     * pending connections on the socket. Its exact semantics are
     * implementation-specific.
     * <P>
     * The server socket is configured with the settings of the
     * {@link SSLConfiguration}.
     *
     * @param port     the port number, or <code>0</code> to use an automatically
     *                 allocated port.
     * @param backlog  requested maximum length of the queue of incoming
     *                 connections.
     */
    public static SSLServerSocket createServerSocket(final int port,
        final int backlog, final SSLConfiguration configuration)
        throws IOException {

        SSLServerSocket socket = (SSLServerSocket)
            configuration.getServerSocketFactory()
            .createServerSocket(port, backlog);
        configureSocket(socket, configuration);

        return socket;
    }

    /**
     * Creates a server socket, bound to the specified port, on a specified
     * local IP address, with the specified backlog. A port number of
     * <code>0</code> means that the port number is automatically allocated,
     * typically from an ephemeral port range.
     * <P>
     * The <code>backlog</code> argument is the requested maximum number of
     * pending connections on the socket. Its exact semantics are
     * implementation-specific.
     * <P>
     * The server socket is configured with the settings of the
     * {@link SSLConfiguration}.
     *
     * @param port     the port number, or <code>0</code> to use an automatically
     *                 allocated port.
     * @param backlog  requested maximum length of the queue of incoming
     *                 connections.
     * @param iAddress the local IP address to bind the socket to.
     */
    public static SSLServerSocket createServerSocket(final int port,
        final int backlog, final InetAddress iAddress,
        final SSLConfiguration configuration) throws IOException {

        SSLServerSocket socket = (SSLServerSocket)
            configuration.getServerSocketFactory()
            .createServerSocket(port, backlog, iAddress);
        configureSocket(socket, configuration);

        return socket;
    }


    /**
     * Configure an {@link SSLServerSocket} with the specified
     * {@link SSLConfiguration} attributes.
     *
     * @param socket        the socket to configure.
     * @param configuration the desired configuration.
     *
     * @throws SocketException if a socket option can't be set.
     */
    private static void configureSocket(final SSLServerSocket socket,
        final SSLConfiguration configuration) throws SocketException {

        // This forces the server role for handshakes on accepted connections, whatever the factory
        // default is.
        socket.setUseClientMode(false);

        // Need takes precedence over want. In JSSE each of these setters clears the other, so only
        // one is called. If neither is set, the factory default for client authentication stays in
        // place.
        if (configuration.clientAuth.isNeeded()) {
            socket.setNeedClientAuth(true);
        }

        else if (configuration.clientAuth.isWanted()) {
            socket.setWantClientAuth(true);
        }

        String[] enabledProtocols =
            configuration.serviceLocator.getEnabledProtocols();

        // JSSE throws IllegalArgumentException if a protocol or cipher suite in these lists is not
        // supported by the socket.
        socket.setEnabledProtocols(enabledProtocols);

        socket.setEnabledCipherSuites(
            configuration.sessionHandler.getEnabledCipherSuites());

        // The fragment size is used as the receive buffer hint for accepted sockets. It must be
        // positive, or IllegalArgumentException is thrown.
        socket.setReceiveBufferSize(configuration.maxFragmentSize);
    }

}
