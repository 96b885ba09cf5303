package com.rsa.sslj.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

/**
 * Static factories. Each one creates the socket and then applies the same configuration.
 */
public final class ServerSockets
{
	/**
	 * Creates an <code>SSLServerSocket</code> using the provided configuration info.
	 */
	public static SSLServerSocket createServerSocket2(int port, SSLConfigurator config) throws IOException
	{
		SSLServerSocket socket = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port);
		configureServerSocket(socket, config);
		return socket;
	}

	/**
	 * Creates an <code>SSLServerSocket</code> using the provided configuration info. The
	 * port and listen backlog are passed as arguments.
	 * 
	 * @param port The port to use when listening for incoming connection requests.
	 * @param backlog The maximum number of pending incoming connection requests allowed.
	 */
	public static SSLServerSocket createServerSocketWithBacklog(int port, int backlog, SSLConfigurator config) throws IOException
	{
		SSLServerSocket socket = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog);
		configureServerSocket(socket, config);
		return socket;
	}

	/**
	 * Creates an <code>SSLServerSocket</code> using the provided configuration info, bound to
	 * the given address.
	 */
	public static SSLServerSocket createServerSocketWithAddress(int port, int backlog, InetAddress bindAddress, SSLConfigurator config)
			throws IOException
	{
		SSLServerSocket socket = (SSLServerSocket) config.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
		configureServerSocket(socket, config);
		return socket;
	}	
	
	/**
	 * Forces server mode. Required client auth takes precedence over requested. When neither is
	 * set, the socket's default is left unchanged.
	 */
	private static void configureServerSocket(SSLServerSocket serverSocket, SSLConfigurator config) throws SocketException
	{
		serverSocket.setUseClientMode(false);
		if(config.clientAuth.isRequired())
			serverSocket.setNeedClientAuth(true);
		else if(config.clientAuth.isRequested())
			serverSocket.setWantClientAuth(true);
		
		serverSocket.setEnabledProtocols(config.protocolHandler.getNames());
		serverSocket.setEnabledCipherSuites(config.sessionCache.getNames());
		// Accepted sockets inherit this receive buffer size.
		serverSocket.setReceiveBufferSize(config.bufferSize);
	}
}
