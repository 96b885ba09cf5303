/*
 * Creates or wraps SSL sockets through the socket factory of an SSLConfiguration and applies its
 * settings: enabled protocol versions from serviceLocator, cipher suites from sessionHandler and a
 * receive buffer size from maxFragmentSize. Each factory result is cast to SslSocketImpl2, so the
 * configured factory must produce that type. Created sockets and those from the two-argument wrap
 * are put in client mode, while the three-argument wrap chooses server mode when socketServer is
 * true.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * @exclude
 */
public final class SslSockets {

	public static SslSocketImpl2 createSocket2(String host, int port,
			SSLConfiguration serviceComponents) throws IOException {
		SslSocketImpl2 socket =
				(SslSocketImpl2) serviceComponents.getSocketFactory().createSocket(host, port);
		
		applyConfig(socket, serviceComponents, false);
		
		return socket;
	}

	public static SslSocketImpl2 createSocket3(InetAddress address, int port,
			SSLConfiguration serviceComponents) throws IOException {
		SslSocketImpl2 socket =
				(SslSocketImpl2) serviceComponents.getSocketFactory().createSocket(address, port);
		
		applyConfig(socket, serviceComponents, false);
		
		return socket;
	}
	
	public static SslSocketImpl2 wrapSocket(Socket socket,
			SSLConfiguration serviceComponents) throws IOException {
		// Layers SSL over the connected socket using its peer address and port, with autoClose
		// true so that closing the SSL socket also closes the underlying one.
		SslSocketImpl2 sslSocket =
		        (SslSocketImpl2) serviceComponents.getSocketFactory().createSocket(socket,
		                socket.getInetAddress().getHostAddress(),
		                socket.getPort(), true);
				
		applyConfig(sslSocket, serviceComponents, false);
		
		return sslSocket;
	}
	
	public static SslSocketImpl2 wrapSocket(Socket socket,
	        SSLConfiguration serviceComponents,
	        boolean socketServer) throws IOException {
	    SslSocketImpl2 sslSocket =
	    (SslSocketImpl2) serviceComponents.getSocketFactory().createSocket(socket,
	            socket.getInetAddress().getHostAddress(),
	            socket.getPort(), true);
	    
	    applyConfig(sslSocket, serviceComponents, socketServer);
	    
	    return sslSocket;
	}
	
	/**
	 * Unlike the private overload, leaves the socket's client or server mode unchanged.
	 */
	public static void applyConfig(SSLSocket socket,
			SSLConfiguration serviceComponents) throws IOException {
		String[] array = null;
		array = serviceComponents.serviceLocator.getVersionNames();
		socket.setEnabledProtocols(array);
		array = serviceComponents.sessionHandler.getCipherSuiteNames();
		socket.setEnabledCipherSuites(array);
		
		// Sets the receive buffer to the configured maximum fragment size.
		socket.setReceiveBufferSize(serviceComponents.maxFragmentSize);
	}
	
	private static void applyConfig(SSLSocket socket,
            SSLConfiguration serviceComponents,
            boolean socketServer) throws SocketException {
	    // A server socket is not in client mode
        socket.setUseClientMode(!(socketServer));
        
        String[] array = null;
        array = serviceComponents.serviceLocator.getVersionNames();
        socket.setEnabledProtocols(array);
        array = serviceComponents.sessionHandler.getCipherSuiteNames();
        socket.setEnabledCipherSuites(array);
        
        socket.setReceiveBufferSize(serviceComponents.maxFragmentSize);
	}
}
