package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.CollectionUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocket;

/**
 * Java Secure Sockets Engine ServerSocket.
 * Provides a secure server socket implementation.
 *
 */
public final class EngineServerSocket extends SSLServerSocket {

  /** Enabled session creation. */
  private boolean sessionCreationEnabled;

  /** Client is asked to authenticate. */
  private boolean wantClientAuth;

  /** Client is required to authenticate. */
  private boolean needClientAuth;

  /** Client mode as opposed to server. */
  private boolean useClientMode;

  /** The list of currently enabled protocol versions. */
  private List enabledProtocols;

  /** The list of currently enabled cipher suites. */
  private List enabledCipherSuites;

  /** Reference to globally maintained parameters. */
  private ConnectionContext state;

  /** Corresponds to FIPS 140 modes of operations. */
  private FIPS140Mode fips140Mode;

  /** Suite B modes of operation. */
  private SuiteBMode suiteBMode;

  /**
   * Creates an unbound server socket.
   * The socket must be bound to a port and address to be active.
   *
   * @param state the java secure sockets state.
   */
  public EngineServerSocket( ConnectionContext state ) throws IOException {
    super();
    initState( state );
  }

  /**
   * Creates a server socket and binds it to the specified port
   * on all local IP addresses.
   *
   * @param state the java secure sockets state.
   * @param port the port to accept connections on.
   * @throws IOException if the socket cannot be created.
   */
  public EngineServerSocket( ConnectionContext state, int port ) throws IOException {
    super( port );
    initState( state );
  }

  /**
   * Creates a server socket, binds it to the specified port
   * on all local IP addresses, and accepts backlog connections.
   *
   * @param state the java secure sockets state.
   * @param port the port to accept connections on.
   * @param backlog the maximum number of pending connections.
   * @throws IOException if the socket cannot be created.
   */
  public EngineServerSocket( ConnectionContext state, int port, int backlog ) throws IOException {
    super( port, backlog );
    initState( state );
  }

  /**
   * Creates a server socket, binds it to the specified port and
   * address, and limits the connection backlog.
   *
   * @param state the java secure sockets state.
   * @param port the port to accept connections on.
   * @param backlog the maximum number of pending connections.
   * @param address the hostname or IP address to bind the socket to.
   * @throws IOException if the socket cannot be created.
   */
  public EngineServerSocket( ConnectionContext state, int port, int backlog, InetAddress address ) throws IOException {
    super( port, backlog, address );
    initState( state );
  }

  /**
   * Every constructor calls this after the superclass has created the socket. The FIPS 140 and
   * Suite B modes are read once here and reused by all later supported and enabled list
   * calculations, so those lists are always computed under the same modes.
   */
  private void initState( ConnectionContext state ) {
    this.state = state;
    fips140Mode = state.getModes().fipsMode;
    suiteBMode = state.getModes().suiteBMode;
    enabledProtocols = ProtocolVersion.defaultProtocols( fips140Mode, suiteBMode );
    enabledCipherSuites = CipherSuite2.defaultSuites( fips140Mode, suiteBMode );
    // Default suites are narrowed to those the context allows, the same filter
    // setEnabledCipherSuites applies to caller-supplied names.
    CipherSuite2.restrictTo( enabledCipherSuites, this.state.getAllowedSuites() );
    // New sessions may be created until setEnableSessionCreation(false) is called.
    sessionCreationEnabled = true;
  }

  /**
   * Accepts a connection for the socket and wraps it in an engine socket.
   *
   * @return a new socket instance.
   * @throws IOException if the accept operation fails.
   */
  public synchronized Socket accept() throws IOException {
    // This method is synchronized and super.accept() blocks, so while it waits for a client every
    // other synchronized getter and setter on this socket waits too.
    Socket underlyingSocket = super.accept();

    // Each accepted connection gets its own engine, configured from the settings current at this
    // moment; later setter calls only affect connections accepted afterwards.
    SSLEngineConnection engine = new SSLEngineConnection( state );
    engine.setUseClientMode( useClientMode );
    engine.setSessionCreation( sessionCreationEnabled );

    // We only want to set the explicit authentication requirements
    // on the underlying engine.
    if ( needClientAuth ) {
      // The setters keep need and want mutually exclusive, so at most one of these calls is made;
      // when neither is set the engine keeps its own default.
      engine.setNeedClientAuth( needClientAuth );
    }
    else if ( wantClientAuth ) {
      engine.setWantClientAuth( wantClientAuth );
    }

    engine.setProtocolList( enabledProtocols );
    engine.setCipherSuiteList( enabledCipherSuites );

    SslSocketImpl secureSocket;
    secureSocket = new SslSocketImpl(
            engine,
            underlyingSocket,
            underlyingSocket.getInetAddress(),
            underlyingSocket.getPort(),
            true );

    return secureSocket;
  }

  /**
   * Gets if new SSL sessions may be created.
   *
   * @return true if new SSL sessions may be created.
   */
  public synchronized boolean getEnableSessionCreation() {
    return sessionCreationEnabled;
  }

  /**
   * Sets if new SSL sessions may be created.
   *
   * @param flag true if new SSL sessions may be created.
   */
  public synchronized void setEnableSessionCreation( boolean flag ) {
    sessionCreationEnabled = flag;
  }

  /**
   * Gets the names of the enabled cipher suites.
   *
   * @return an array of enabled cipher suite names.
   */
  public synchronized String[] getEnabledCipherSuites() {
    return CollectionUtil.toStringArray( enabledCipherSuites );
  }

  /**
   * Sets the list of enabled cipher suites.
   *
   * @param suites The names of the cipher suites to enable.
   * @throws IllegalArgumentException if the cipher suite names are null.
   */
  public synchronized void setEnabledCipherSuites( String[] suites ) {
    if ( suites == null ) {
      throw new IllegalArgumentException( "Cipher suite names cannot be null" );
    }
    // Order matters: names are parsed, then adjusted for Suite B mode, then cut down to the suites
    // the context allows. The result can end up empty without any error being raised.
    enabledCipherSuites = CipherSuite2.parseNames( suites );
    CipherSuite2.applySuiteB( suiteBMode, enabledCipherSuites );
    enabledCipherSuites.retainAll( state.getAllowedSuites() ); //Removes suites unavailable
  }

  /**
   * Gets the names of the supported cipher suites.
   *
   * @return the names of the supported cipher suites.
   */
  public String[] getSupportedCipherSuites() {
    // Not synchronized: it reads only the modes, which are set once during construction.
    return CollectionUtil.toStringArray( CipherSuite2.supportedSuites( fips140Mode, suiteBMode ) );
  }

  /**
   * Gets the names of the enabled protocols.
   *
   * @return an array of enabled protocol versions.
   */
  public synchronized String[] getEnabledProtocols() {
    return CollectionUtil.toStringArray( enabledProtocols );
  }

  /**
   * Sets the list of enabled protocol versions.
   *
   * @param protocols The names of the protocol versions to enable.
   */
  public synchronized void setEnabledProtocols( String[] protocols ) {
    // Null is not checked here; handling of null or unknown names is left to parseProtocols.
    enabledProtocols = ProtocolVersion.parseProtocols( protocols, fips140Mode, suiteBMode );

    List supportedProtocols = ProtocolVersion.supportedProtocols( fips140Mode, suiteBMode );
    enabledProtocols.retainAll( supportedProtocols );
    // Sorting after filtering means the caller's order is not kept; getEnabledProtocols returns
    // the sorted order.
    Collections.sort( enabledProtocols );
  }

  /**
   * Gets the names of the supported protocol versions.
   *
   * @return an array of supported protocol versions.
   */
  public String[] getSupportedProtocols() {
    return CollectionUtil.toStringArray( ProtocolVersion.supportedProtocols( fips140Mode, suiteBMode ) );
  }

  /**
   * Determines if the server requires client authentication.
   *
   * @return true if client authentication is required.
   */
  public synchronized boolean getNeedClientAuth() {
    return needClientAuth;
  }

  /**
   * Controls whether client authentication is required.
   */
  public synchronized void setNeedClientAuth( boolean flag ) {
    // Setting either flag clears the other, so setNeedClientAuth(false) also turns off an earlier
    // want request.
    needClientAuth = flag;
    wantClientAuth = false;
  }

  /**
   * Determines whether the server requests client authentication.
   *
   * @return true of the server will request client authentication.
   */
  public synchronized boolean getWantClientAuth() {
    return wantClientAuth;
  }

  /**
   * Controls whether client authentication is requested.
   */
  public synchronized void setWantClientAuth( boolean flag ) {
    wantClientAuth = flag;
    needClientAuth = false;
  }

  /**
   * Gets the current client mode.
   *
   * @return true if the engine is in client mode.
   */
  public synchronized boolean getUseClientMode() {
    return useClientMode;
  }

  /**
   * Controls whether this engine is in client mode.
   */
  public synchronized void setUseClientMode( boolean useClientMode ) {
    // Stored only for accept() to pass to each new engine; it does not change how this socket
    // listens.
    this.useClientMode = useClientMode;
  }

  /**
   * Gets a string representation of this object
   *
   * @return a string representation of this object
   */
  public synchronized String toString() {
    return "wantClientAuth: " + wantClientAuth +
            ", needClientAuth: " + needClientAuth +
            ", sessionCreationEnabled: " + sessionCreationEnabled +
            "\n  enabledProtocols: " + enabledProtocols.toString() +
            "\n  enabledCipherSuites: " + enabledCipherSuites.toString();
  }

}
