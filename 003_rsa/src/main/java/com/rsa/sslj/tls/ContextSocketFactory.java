package com.rsa.sslj.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory for a context.
 */

final class ContextSocketFactory extends SSLSocketFactory
{
    /**
     * Suite lists are computed from this context's config on every call.
     */
    private SslConfig context;

    ContextSocketFactory(SslConfig context)
    {	
        this.context = context;
    }

    /*
     * Get the list of enabled cipher suites.
     */
    public String[] getDefaultCipherSuites()
    {
        // Default suites are the ones allowed for the current FIPS and Suite B modes.
        return ArrayUtil.toStringArray(
            CipherSuite.getAllowedSuites(context.getConfig().fipsMode,
            context.getConfig().suiteBMode));
    }

    /*
     * For the JSSE, this is typically all of the supported
     * cipher suites.
     */
    public String[] getSupportedCipherSuites()
    {
        // Supported suites are all suites for the current FIPS and Suite B modes.
        return ArrayUtil.toStringArray(
            CipherSuite.getSuitesForMode(context.getConfig().fipsMode,
            context.getConfig().suiteBMode));
    }

    /**
     * Create an unconnected socket.
     * 
     * @return The unconnected socket.
     * 
     * @exception IOException Thrown on error creating the socket.
     */

    public Socket createSocket() throws IOException
    {
        return new SslSocketImpl(context);
    }

    // javadoc from super

    public Socket createSocket(String host, int port)
        throws IOException
    {
        // The host name is resolved here; an UnknownHostException propagates as an IOException.
        return new SslSocketImpl(context, InetAddress.getByName(host),
            port);
    }

    // javadoc from super

    public Socket createSocket(InetAddress address, int port)
        throws IOException
    {
        return new SslSocketImpl(context, address, port);
    }

    // javadoc from super

    public Socket createSocket(String host, int port, InetAddress clientHost,
        int clientPort)
        throws IOException
    {
        return new SslSocketImpl(context, InetAddress.getByName(host),
            port, clientHost, clientPort);
    }

    // javadoc from super

    public Socket createSocket(InetAddress address, int port,
        InetAddress clientHost, int clientPort)
        throws IOException
    {
        return new SslSocketImpl(context, address, port, clientHost,
            clientPort);
    }

    // javadoc from super

    public Socket createSocket(Socket s, String host, int port,
        boolean autoClose)
        throws IOException
    {
        // Layers TLS over an existing socket; autoClose decides whether closing this socket also
        // closes s.
        return new SslSocketImpl(context, s, InetAddress.getByName(host), 
          port, autoClose);
    }
}
