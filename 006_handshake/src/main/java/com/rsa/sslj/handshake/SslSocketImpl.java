/*
 * Presents an SSLSocket by layering TLS over an ordinary Socket. An SSLEngineConnection holds the
 * protocol settings and session, an SslTransport built from the socket and that engine handles
 * close, shutdown and handshake calls, and the input and output streams are built on the same
 * transport. Cipher, protocol, client-auth and session-creation settings go to the engine, most
 * plain socket options go straight to the wrapped socket, and out-of-band data is refused.
 * Constructors that start from a ServerContext create a new engine and put it in client mode, and
 * any known peer host and port are passed to the engine.
 */
package com.rsa.sslj.handshake;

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

public final class SslSocketImpl extends SSLSocket
{
  /**
   * The wrapped socket carries the bytes; the engine, transport and both streams are created once
   * per socket and never replaced.
   */
  private final Socket socket;
  private final SSLEngineConnection engine;
  private final SslTransport transport;
  private final InputStream inputStream;
  private final OutputStream outputStream;

  SslSocketImpl(ServerContext serverContext)
    throws IOException
  {
    // Creates an unconnected socket; the null host name and port -1 mean no peer address is set
    // until connect supplies one, and the cast picks the String overload.
    this(serverContext, SocketFactory.getDefault().createSocket(), (String)null, -1, true);
  }

  SslSocketImpl(ServerContext serverContext, InetAddress host, int port)
    throws IOException
  {
    // The default SocketFactory connects to the host here, before any TLS work.
    this(serverContext, SocketFactory.getDefault().createSocket(host, port), host, port, true);
  }

  SslSocketImpl(ServerContext serverContext, InetAddress host, int port, InetAddress localHost, int localPort)
    throws IOException
  {
    this(serverContext, SocketFactory.getDefault().createSocket(host, port, localHost, localPort), host, port, true);
  }

  SslSocketImpl(ServerContext serverContext, Socket socket, InetAddress host, int port, boolean autoClose)
    throws IOException
  {
    this(new SSLEngineConnection(serverContext), socket, host, port, autoClose);
    // Client mode is set after the delegated constructor, so the transport and streams already
    // exist when the mode changes.
    this.engine.setUseClientMode(true);
  }

  SslSocketImpl(ServerContext serverContext, Socket socket, String hostName, int port, boolean autoClose)
    throws IOException
  {
    this(new SSLEngineConnection(serverContext), socket, hostName, port, autoClose);
    this.engine.setUseClientMode(true);
  }

  SslSocketImpl(SSLEngineConnection engine, Socket socket, InetAddress host, int port, boolean autoClose)
    throws IOException
  {
    this(engine, socket, autoClose);
    // A null host skips setting the peer address; otherwise the host is reduced to a name or
    // literal by getHostString.
    if (host != null)
      this.engine.setPeerAddress(getHostString(host), port);
  }

  SslSocketImpl(SSLEngineConnection engine, Socket socket, String hostName, int port, boolean autoClose)
    throws IOException
  {
    this(engine, socket, autoClose);
    if (hostName != null)
      this.engine.setPeerAddress(hostName, port);
  }

  /**
   * All other constructors end here; the transport must be built before the streams because both
   * streams are constructed from it.
   */
  private SslSocketImpl(SSLEngineConnection engine, Socket socket, boolean autoClose)
    throws IOException
  {
    this.engine = engine;
    this.socket = socket;

    this.transport = new SslTransport(this.socket, this.engine, autoClose, this);

    this.inputStream = new SslInputStream(this.transport);

    this.outputStream = new SslOutputStream(this.transport);
  }

  // Prefers the host name part of "name/address" and falls back to the literal address.
  private static String getHostString(InetAddress host)
  {
    if (host == null) {
      return null;
    }
    String hostString = host.toString();
    // InetAddress.toString gives "name/literal"; when no name is known the string begins with the
    // slash, so index 0 selects the literal from getHostAddress.
    int slash = hostString.indexOf("/");
    if (slash < 1) {
      return host.getHostAddress();
    }

    return hostString.substring(0, slash);
  }

  public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    this.transport.addHandshakeCompletedListener(listener);
  }

  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    this.transport.removeHandshakeCompletedListener(listener);
  }

  /**
   * Cipher-suite and protocol lists are read and set on the engine, which owns them.
   */
  public String[] getEnabledCipherSuites()
  {
    return this.engine.getEnabledCipherSuites();
  }

  public void setEnabledCipherSuites(String[] suiteNames)
  {
    this.engine.setEnabledCipherSuites(suiteNames);
  }

  public String[] getSupportedCipherSuites()
  {
    return this.engine.getSupportedCipherSuites();
  }

  public String[] getEnabledProtocols()
  {
    return this.engine.getEnabledProtocols();
  }

  public void setEnabledProtocols(String[] protocols)
  {
    this.engine.setEnabledProtocols(protocols);
  }

  public String[] getSupportedProtocols()
  {
    return this.engine.getSupportedProtocols();
  }

  public SSLSession getSession()
  {
    try
    {
      // If preparing the session fails, the IOException is swallowed and the invalid NULL_SESSION
      // is returned instead, so callers see no exception.
      this.transport.prepareSession();
    } catch (IOException e) {
      return SslSessionImpl.NULL_SESSION;
    }
    return this.engine.getSession();
  }

  public SSLSession getCurrentSession()
  {
    try
    {
      // Same failure handling as getSession, using prepareCurrentSession.
      this.transport.prepareCurrentSession();
    } catch (IOException e) {
      return SslSessionImpl.NULL_SESSION;
    }
    return this.engine.getSession();
  }

  public boolean getUseClientMode()
  {
    return this.engine.getUseClientMode();
  }

  public void setUseClientMode(boolean mode)
  {
    this.engine.setUseClientMode(mode);
  }

  /**
   * Client-auth and session-creation flags likewise live in the engine.
   */
  public boolean getWantClientAuth()
  {
    return this.engine.isWantClientAuth();
  }

  public void setWantClientAuth(boolean flag)
  {
    this.engine.setWantClientAuth(flag);
  }

  public boolean getNeedClientAuth()
  {
    return this.engine.isNeedClientAuth();
  }

  public void setNeedClientAuth(boolean flag)
  {
    this.engine.setNeedClientAuth(flag);
  }

  public boolean getEnableSessionCreation()
  {
    return this.engine.isSessionCreation();
  }

  public void setEnableSessionCreation(boolean flag)
  {
    this.engine.setSessionCreation(flag);
  }

  public void setSuiteBEnabled(boolean suiteBEnabled)
  {
    // The Suite B flag is forwarded as the engine's record-split setting.
    this.engine.setRecordSplit(suiteBEnabled);
  }

  public void startHandshake()
    throws IOException
  {
    // The zero-length write follows the handshake call on the same transport and carries no
    // application bytes.
    this.transport.startHandshake();
    this.transport.write(new byte[0], 0, 0);
  }

  public InputStream getInputStream()
    throws IOException
  {
    return this.inputStream;
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return this.outputStream;
  }

  public void bind(SocketAddress bindpoint)
    throws IOException
  {
    // Binding applies to the wrapped socket.
    this.socket.bind(bindpoint);
  }

  public void close()
    throws IOException
  {
    // Closing goes through the transport, which was given the autoClose flag at construction.
    this.transport.close();
  }

  public void connect(SocketAddress remoteAddress)
    throws IOException
  {
    // A timeout of 0 means Socket.connect waits without limit.
    connect(remoteAddress, 0);
  }

  public void connect(SocketAddress remoteAddress, int timeout) throws IOException
  {
    this.socket.connect(remoteAddress, timeout);
    // After the socket connects, the peer host and port are passed to the engine: an unresolved
    // address keeps its given host name, and a resolved one goes through getHostString.
    if ((remoteAddress instanceof InetSocketAddress)) {
      InetSocketAddress inetAddress = (InetSocketAddress)remoteAddress;
      String peerHost;
      if (inetAddress.isUnresolved()) {
        peerHost = inetAddress.getHostName();
      }
      else {
        peerHost = getHostString(inetAddress.getAddress());
      }
      if (peerHost != null)
        this.engine.setPeerAddress(peerHost, inetAddress.getPort());
    }
  }

  public SocketChannel getChannel()
  {
    // Always null; this socket offers no channel.
    return null;
  }

  public InetAddress getInetAddress()
  {
    // Address, port and buffer queries report the wrapped socket's values.
    return this.socket.getInetAddress();
  }

  public boolean getKeepAlive()
    throws SocketException
  {
    return this.socket.getKeepAlive();
  }

  public InetAddress getLocalAddress()
  {
    return this.socket.getLocalAddress();
  }

  public int getLocalPort()
  {
    return this.socket.getLocalPort();
  }

  public SocketAddress getLocalSocketAddress()
  {
    return this.socket.getLocalSocketAddress();
  }

  public boolean getOOBInline()
    throws SocketException
  {
    // Out-of-band data is refused: this getter, setOOBInline and sendUrgentData all throw
    // SocketException.
    throw new SocketException("This method is not supported by SSLSockets");
  }

  public int getPort()
  {
    return this.socket.getPort();
  }

  public int getReceiveBufferSize()
    throws SocketException
  {
    return this.socket.getReceiveBufferSize();
  }

  public SocketAddress getRemoteSocketAddress()
  {
    return this.socket.getRemoteSocketAddress();
  }

  public boolean getReuseAddress()
    throws SocketException
  {
    return this.socket.getReuseAddress();
  }

  public int getSendBufferSize()
    throws SocketException
  {
    return this.socket.getSendBufferSize();
  }

  public int getSoLinger()
    throws SocketException
  {
    return this.socket.getSoLinger();
  }

  public int getSoTimeout()
    throws SocketException
  {
    return this.socket.getSoTimeout();
  }

  public boolean getTcpNoDelay()
    throws SocketException
  {
    return this.socket.getTcpNoDelay();
  }

  public int getTrafficClass()
    throws SocketException
  {
    return this.socket.getTrafficClass();
  }

  public boolean isBound()
  {
    return this.socket.isBound();
  }

  public boolean isClosed()
  {
    // Closed state comes from the transport, not the wrapped socket, so it reflects closing
    // through this object.
    return !this.transport.isOpen();
  }

  public boolean isConnected()
  {
    return this.socket.isConnected();
  }

  public boolean isInputShutdown()
  {
    // Input and output shutdown state is also tracked by the transport.
    return this.transport.isInputShutdown();
  }

  public boolean isOutputShutdown()
  {
    return this.transport.isOutputShutdown();
  }

  public void sendUrgentData(int value)
    throws IOException
  {
    throw new SocketException("This method is not supported by SSLSockets");
  }

  public void setKeepAlive(boolean keepAlive)
    throws SocketException
  {
    this.socket.setKeepAlive(keepAlive);
  }

  public void setOOBInline(boolean oobinline)
    throws SocketException
  {
    throw new SocketException("This method is not supported by SSLSockets");
  }

  public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
  {
    this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  public void setReceiveBufferSize(int size)
    throws SocketException
  {
    this.socket.setReceiveBufferSize(size);
  }

  public void setReuseAddress(boolean reuse)
    throws SocketException
  {
    this.socket.setReuseAddress(reuse);
  }

  public void setSendBufferSize(int size)
    throws SocketException
  {
    this.socket.setSendBufferSize(size);
  }

  public void setSoLinger(boolean on, int timeout)
    throws SocketException
  {
    this.socket.setSoLinger(on, timeout);
  }

  public void setSoTimeout(int timeout)
    throws SocketException
  {
    this.socket.setSoTimeout(timeout);
  }

  public void setTcpNoDelay(boolean noDelay)
    throws SocketException
  {
    this.socket.setTcpNoDelay(noDelay);
  }

  public void setTrafficClass(int trafficClass)
    throws SocketException
  {
    this.socket.setTrafficClass(trafficClass);
  }

  public void shutdownInput()
    throws IOException
  {
    // Shutdown goes through the transport instead of the wrapped socket.
    this.transport.shutdownInput();
  }

  public void shutdownOutput()
    throws IOException
  {
    this.transport.shutdownOutput();
  }

  public String toString()
  {
    // The session may be null, in which case only the mode and, for servers, the client-auth flags
    // are printed.
    SSLSession session = this.engine.getSession();
    if (getUseClientMode()) {
      return "ClientMode" + (session == null ? "" : new StringBuilder().append(", CipherSuite: ").append(session.getCipherSuite()).append(", Protocol: ").append(session.getProtocol()).toString());
    }
    return "ServerMode, wantClientAuth: " + getWantClientAuth() + ", needClientAuth: " + getNeedClientAuth() + (session == null ? "" : new StringBuilder().append(", CipherSuite: ").append(session.getCipherSuite()).append(", Protocol: ").append(session.getProtocol()).toString());
  }
}
