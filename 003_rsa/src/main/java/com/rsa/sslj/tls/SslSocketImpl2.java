/*
 * An SSLSocket that carries traffic over a plain Socket through an SslSocketImpl connection and
 * keeps its SSL settings in an EngineState. Constructors chain down to one private constructor,
 * which wires socket, engine state and connection together and builds the two streams once. SSL
 * settings and session calls go to the engine state; I/O, close and shutdown go to the connection;
 * plain socket options go to the underlying socket. The peer host and port are recorded on the
 * engine state at construction when a host is given, or later in connect.
 */
package com.rsa.sslj.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An implementation of <code>javax.net.ssl.SSLSocket</code> 
 */
final class SslSocketImpl2 extends SSLSocket
{
	/**
	 * The same object is handed to the connection, so options set here apply to the socket the
	 * connection uses.
	 */
	private final Socket socket;
	/**
	 * Engine state shared with the connection; either passed in as a parent or built from an
	 * SslConfig.
	 */
	private final EngineState sslParameters;
	private final SslSocketImpl connection;
	/**
	 * Created once in the constructor, so every getInputStream and getOutputStream call returns
	 * the same stream.
	 */
	private final InputStream inputStream;
	private final OutputStream outputStream;

	SslSocketImpl2(SslConfig config)
	throws IOException
	{
		// An unconnected socket from the default factory; with a null host and port -1, no peer
		// host is recorded until connect.
		this(config, SocketFactory.getDefault().createSocket(), null, -1, true);
	}

	SslSocketImpl2(SslConfig config, InetAddress host, int port)
	throws IOException
	{
		// These constructors connect at once through the default factory and record the host and
		// port as the peer.
		this(config, SocketFactory.getDefault().createSocket(host, port),
				host, port, true);
	}

	SslSocketImpl2(SslConfig config, InetAddress host, int port,
			InetAddress localAddr, int localPort)
	throws IOException
	{
		this(config,
				SocketFactory.getDefault().createSocket(host, port, localAddr,
						localPort), host, port, true);
	}
	
	SslSocketImpl2(SslConfig config, Socket socket, InetAddress host, int port, boolean isClient)
	throws IOException
	{
		// Builds a fresh EngineState from the config, then sets client mode on it after the chain
		// returns.
		this(new EngineState(config), socket, host, port, isClient);

		sslParameters.setUseClientMode(true);
	}
	
	SslSocketImpl2(EngineState parent, Socket socket, InetAddress host, int port, boolean isClient)
	throws IOException
	{
		this(parent, socket, isClient);
		
		// The peer host is recorded only when a host was given, together with its port.
		if (host != null)
			sslParameters.setPeerHost(addressToHostName(host), port);
	}
	
	private SslSocketImpl2(EngineState parent, Socket socket, boolean isClient)
	throws IOException
	{
		// Order matters: the connection is built from sslParameters and this.socket, so both must
		// be assigned first, and the streams wrap the finished connection.
		sslParameters = parent;
		this.socket = socket;
		this.connection = new SslSocketImpl(this.socket, sslParameters, isClient, this);
		inputStream = new ConnectionInputStream(this.connection);
		outputStream = new ChannelOutputStream(this.connection);
	}
	
	/**
	 * InetAddress.toString gives the name, a slash, then the literal. For an address created with
	 * a name, the part before the slash is returned. For one created from a literal only, the
	 * string starts with the slash, so index 0 (like -1 when no slash is found) falls back to
	 * getHostAddress.
	 */
	private static String addressToHostName(InetAddress address)
	{
		if (address == null)
			return null;
		String addressToString = address.toString();
		int endHostIndex = addressToString.indexOf("/");
		if (endHostIndex < 1)
			return address.getHostAddress();
		else
			return addressToString.substring(0, endHostIndex);
	}
	
	/**
	 * @see javax.net.ssl.SSLSocket#addHandshakeCompletedListener(javax.net.ssl.HandshakeCompletedListener)
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		connection.addHandshakeListener(listener);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#removeHandshakeCompletedListener(javax.net.ssl.HandshakeCompletedListener)
	 */
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		connection.removeHandshakeListener(listener);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getEnabledCipherSuites()
	 */
	public String[] getEnabledCipherSuites()
	{
		return sslParameters.getEnabledCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setEnabledCipherSuites(java.lang.String[])
	 */
	public void setEnabledCipherSuites(String[] suites)
	{
		sslParameters.setEnabledCipherSuites(suites);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getSupportedCipherSuites()
	 */
	public String[] getSupportedCipherSuites()
	{
		return sslParameters.getSupportedCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getEnabledProtocols()
	 */
	public String[] getEnabledProtocols()
	{
		return sslParameters.getEnabledProtocols();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setEnabledProtocols(java.lang.String[])
	 */
	public void setEnabledProtocols(String[] protocols)
	{
		sslParameters.setEnabledProtocols(protocols);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getSupportedProtocols()
	 */
	public String[] getSupportedProtocols()
	{
		return sslParameters.getSupportedProtocols();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getSession()
	 */
	public SSLSession getSession()
	{
		try
		{
			// Flushes pending connection output before reading the session; an IOException there
			// yields NULL_SESSION, since getSession declares no exceptions.
			connection.flush();
		}
		catch (IOException e)
		{
			return SSLSessionImpl.NULL_SESSION;
		}

		return sslParameters.getSession();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getUseClientMode()
	 */
	public boolean getUseClientMode()
	{
		return sslParameters.getUseClientMode();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setUseClientMode(boolean)
	 */
	public void setUseClientMode(boolean useClientMode)
	{
		sslParameters.setUseClientMode(useClientMode);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getWantClientAuth()
	 */
	public boolean getWantClientAuth()
	{
		return sslParameters.getWantClientAuth();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setWantClientAuth(boolean)
	 */
	public void setWantClientAuth(boolean wantClientAuth)
	{
		sslParameters.setWantClientAuth(wantClientAuth);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getNeedClientAuth()
	 */
	public boolean getNeedClientAuth()
	{
		return sslParameters.getNeedClientAuth();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setNeedClientAuth(boolean)
	 */
	public void setNeedClientAuth(boolean needClientAuth)
	{
		sslParameters.setNeedClientAuth(needClientAuth);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#getEnableSessionCreation()
	 */
	public boolean getEnableSessionCreation()
	{
		return sslParameters.getEnableSessionCreation();
	}

	/**
	 * @see javax.net.ssl.SSLSocket#setEnableSessionCreation(boolean)
	 */
	public void setEnableSessionCreation(boolean flag)
	{
		sslParameters.setEnableSessionCreation(flag);
	}

	/**
	 * @see javax.net.ssl.SSLSocket#startHandshake()
	 */
	public void startHandshake()
	throws IOException
	{
		// Starts the handshake on the engine state, then flushes the connection; IOExceptions from
		// the flush reach the caller.
		sslParameters.beginHandshake();
		connection.flush();
	}

	/**
	 * @see java.net.Socket#getInputStream()
	 */
	public InputStream getInputStream()
	throws IOException
	{
		return inputStream;
	}

	/**
	 * @see java.net.Socket#getOutputStream()
	 */
	public OutputStream getOutputStream()
	throws IOException
	{
		return outputStream;
	}

	/**
	 * @see java.net.Socket#bind(java.net.SocketAddress)
	 */
	public void bind(SocketAddress bindpoint)
	throws IOException
	{
		// Binds the underlying socket directly.
		socket.bind(bindpoint);
	}

	/**
	 * @see java.net.Socket#close()
	 */
	public void close()
	throws IOException
	{
		// Closes through the connection rather than calling socket.close directly.
		connection.close();
	}

	/**
	 * @see java.net.Socket#connect(java.net.SocketAddress)
	 */
	public void connect(SocketAddress endpoint)
	throws IOException
	{
		// A timeout of 0 means Socket.connect waits with no limit.
		connect(endpoint, 0);
	}

	/**
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	public void connect(SocketAddress endpoint, int timeout)
	throws IOException
	{
		// The underlying socket connects first; a peer host is recorded only for InetSocketAddress
		// endpoints.
		socket.connect(endpoint, timeout);
		if (endpoint instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress) endpoint;
			String host;
			
			// An unresolved endpoint has no InetAddress, so its host name is used as given.
			if (inetSocketAddress.isUnresolved())
				host = inetSocketAddress.getHostName();
			else
				host = addressToHostName(inetSocketAddress.getAddress());
				
			if (host != null)
				sslParameters.setPeerHost(host, inetSocketAddress.getPort());
		}
	}

	/**
	 * @see java.net.Socket#getChannel()
	 */
	public SocketChannel getChannel()
	{
		// No channel is offered; always null.
		return null;
	}

	/**
	 * @see java.net.Socket#getInetAddress()
	 */
	public InetAddress getInetAddress()
	{
		return socket.getInetAddress();
	}

	/**
	 * @see java.net.Socket#getKeepAlive()
	 */
	public boolean getKeepAlive()
	throws SocketException
	{
		return socket.getKeepAlive();
	}

	/**
	 * @see java.net.Socket#getLocalAddress()
	 */
	public InetAddress getLocalAddress()
	{
		return socket.getLocalAddress();
	}

	/**
	 * @see java.net.Socket#getLocalPort()
	 */
	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	/**
	 * @see java.net.Socket#getLocalSocketAddress()
	 */
	public SocketAddress getLocalSocketAddress()
	{
		return socket.getLocalSocketAddress();
	}

	/**
	 * @see java.net.Socket#getOOBInline()
	 */
	public boolean getOOBInline()
	throws SocketException
	{
		// Out-of-band data is not offered: getOOBInline, sendUrgentData and setOOBInline all throw
		// SocketException.
		throw new SocketException("This method is not supported by SSLSockets");
	}

	/**
	 * @see java.net.Socket#getPort()
	 */
	public int getPort()
	{
		return socket.getPort();
	}

	/**
	 * @see java.net.Socket#getReceiveBufferSize()
	 */
	public int getReceiveBufferSize()
	throws SocketException
	{
		return socket.getReceiveBufferSize();
	}

	/**
	 * @see java.net.Socket#getRemoteSocketAddress()
	 */
	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	/**
	 * @see java.net.Socket#getReuseAddress()
	 */
	public boolean getReuseAddress()
	throws SocketException
	{
		return socket.getReuseAddress();
	}

	/**
	 * @see java.net.Socket#getSendBufferSize()
	 */
	public int getSendBufferSize()
	throws SocketException
	{
		return socket.getSendBufferSize();
	}

	/**
	 * @see java.net.Socket#getSoLinger()
	 */
	public int getSoLinger()
	throws SocketException
	{
		return socket.getSoLinger();
	}

	/**
	 * @see java.net.Socket#getSoTimeout()
	 */
	public int getSoTimeout()
	throws SocketException
	{
		return socket.getSoTimeout();
	}

	/**
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay()
	throws SocketException
	{
		return socket.getTcpNoDelay();
	}

	/**
	 * @see java.net.Socket#getTrafficClass()
	 */
	public int getTrafficClass()
	throws SocketException
	{
		return socket.getTrafficClass();
	}

	/**
	 * @see java.net.Socket#isBound()
	 */
	public boolean isBound()
	{
		return socket.isBound();
	}

	/**
	 * @see java.net.Socket#isClosed()
	 */
	public boolean isClosed()
	{
		// The closed state comes from the connection's open flag, so it reflects a close() done
		// through the connection.
		return !connection.isOpen();
	}

	/**
	 * @see java.net.Socket#isConnected()
	 */
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	/**
	 * @see java.net.Socket#isInputShutdown()
	 */
	public boolean isInputShutdown()
	{
		// These read the connection's marks, set by shutdownInput and shutdownOutput, not the
		// socket's own shutdown state.
		return connection.isInputClosed();
	}

	/**
	 * @see java.net.Socket#isOutputShutdown()
	 */
	public boolean isOutputShutdown()
	{
		return connection.isOutputClosed();
	}

	/**
	 * @see java.net.Socket#sendUrgentData(int)
	 */
	public void sendUrgentData(int value)
	throws IOException
	{
		throw new SocketException("This method is not supported by SSLSockets");
	}

	/**
	 * @see java.net.Socket#setKeepAlive(boolean)
	 */
	public void setKeepAlive(boolean on)
	throws SocketException
	{
		// Plain TCP options like this one pass straight to the underlying socket.
		socket.setKeepAlive(on);
	}

	/**
	 * @see java.net.Socket#setOOBInline(boolean)
	 */
	public void setOOBInline(boolean on)
	throws SocketException
	{
		throw new SocketException("This method is not supported by SSLSockets");
	}

	/**
	 * @see java.net.Socket#setPerformancePreferences(int, int, int)
	 */
	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth)
	{
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	/**
	 * @see java.net.Socket#setReceiveBufferSize(int)
	 */
	public void setReceiveBufferSize(int size)
	throws SocketException
	{
		socket.setReceiveBufferSize(size);
	}

	/**
	 * @see java.net.Socket#setReuseAddress(boolean)
	 */
	public void setReuseAddress(boolean on)
	throws SocketException
	{
		socket.setReuseAddress(on);
	}

	/**
	 * @see java.net.Socket#setSendBufferSize(int)
	 */
	public void setSendBufferSize(int size)
	throws SocketException
	{
		socket.setSendBufferSize(size);
	}

	/**
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 */
	public void setSoLinger(boolean on, int linger)
	throws SocketException
	{
		socket.setSoLinger(on, linger);
	}

	/**
	 * @see java.net.Socket#setSoTimeout(int)
	 */
	public void setSoTimeout(int timeout)
	throws SocketException
	{
		socket.setSoTimeout(timeout);
	}

	/**
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on)
	throws SocketException
	{
		socket.setTcpNoDelay(on);
	}

	/**
	 * @see java.net.Socket#setTrafficClass(int)
	 */
	public void setTrafficClass(int value)
	throws SocketException
	{
		socket.setTrafficClass(value);
	}

	/**
	 * @see java.net.Socket#shutdownInput()
	 */
	public void shutdownInput()
	throws IOException
	{
		// Shutdown is recorded on the connection instead of calling the socket's own shutdown
		// methods.
		connection.markInputClosed();
	}

	/**
	 * @see java.net.Socket#shutdownOutput()
	 */
	public void shutdownOutput()
	throws IOException
	{
		connection.markOutputClosed();
	}

	//--------------------------------------------------------------------------
	// Inherited from Object
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Reads the session from the engine state, then calls getSession, which flushes, for each
		// field. Client mode shows suite and protocol; server mode also shows both client-auth
		// flags.
		sslParameters.getSession();
		if (getUseClientMode())
		{
			return "ClientMode" +
			(getSession() == null ? "" :
				(", CipherSuite: " + getSession().getCipherSuite() + ", Protocol: " + getSession().getProtocol()));
		}

		// ServerMode case.
		return "ServerMode, wantClientAuth: " + getWantClientAuth() + ", needClientAuth: "
		+ getNeedClientAuth() +
		(getSession() == null ? "" :
			(", CipherSuite: " + getSession().getCipherSuite() + ", Protocol: " + getSession().getProtocol()));
	}
}
