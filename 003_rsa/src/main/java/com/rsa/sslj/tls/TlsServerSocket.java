/*
 * Accepts plain TCP connections and wraps each one in an SslSocketImpl2 driven by a new
 * EngineState. The socket keeps the configuration, the mode flags and the enabled protocols and
 * cipher suites, and copies them into each engine at accept time, so a settings change affects
 * only later accepts. Every constructor calls initialize after the superclass constructor.
 * initialize enables every version the config's FIPS and Suite B modes allow, plus a sorted copy
 * of the config's suites. Most accessors are synchronized on the socket so setters and accept see
 * one consistent set of values.
 */
package com.rsa.sslj.tls;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocket;

public final class TlsServerSocket extends SSLServerSocket {
  private boolean wantClientAuth;
  private boolean needClientAuth;
  private boolean sessionCreationEnabled;
  private SslConfig context;
  private List enabledProtocols;
  private List enabledCipherSuites;
  private boolean useClientMode;
  private FIPS140Mode fipsMode;
  private SuiteBMode suiteBMode;

  /**
   * This form leaves the server socket unbound, as the no-argument ServerSocket constructor does.
   */
  public TlsServerSocket(SslConfig config) throws IOException {
    this.initialize(config);
  }

  public TlsServerSocket(SslConfig config, int port) throws IOException {
    super(port);
    this.initialize(config);
  }

  public TlsServerSocket(SslConfig config, int port, int backlog) throws IOException {
    super(port, backlog);
    this.initialize(config);
  }

  public TlsServerSocket(SslConfig config, int port, int backlog, InetAddress localAddr) throws IOException {
    super(port, backlog, localAddr);
    this.initialize(config);
  }

  private void initialize(SslConfig config) {
    this.context = config;
    this.fipsMode = config.getSettings().fipsMode;
    this.suiteBMode = config.getSettings().suiteBMode;
    // getAllowedVersions returns an unmodifiable list, and the field holds it as is until
    // setEnabledProtocols replaces it with a mutable one.
    this.enabledProtocols = ProtocolVersion.getAllowedVersions(this.fipsMode, this.suiteBMode);
    this.enabledCipherSuites = new ArrayList(this.context.getCipherSuites());
    Collections.sort(this.enabledCipherSuites);
    this.sessionCreationEnabled = true;
  }

  public synchronized Socket accept() throws IOException {
    Socket socket = super.accept();
    EngineState engine = new EngineState(this.context);
    engine.setUseClientMode(this.useClientMode);
    engine.setEnableSessionCreation(this.sessionCreationEnabled);
    // The setters below clear the opposite flag, so at most one of the two is true and the engine
    // receives only that one.
    if (this.wantClientAuth) {
      engine.setWantClientAuth(this.wantClientAuth);
    } else if (this.needClientAuth) {
      engine.setNeedClientAuth(this.needClientAuth);
    }

    engine.setEnabledProtocolList(this.enabledProtocols);
    engine.setEnabledCipherSuiteList(this.enabledCipherSuites);
    // The accepted socket's remote address and port are passed on to the wrapper along with the
    // configured engine.
    return new SslSocketImpl2(engine, socket, socket.getInetAddress(), socket.getPort(), true);
  }

  public synchronized boolean getEnableSessionCreation() {
    return this.sessionCreationEnabled;
  }

  public synchronized void setEnableSessionCreation(boolean flag) {
    this.sessionCreationEnabled = flag;
  }

  public synchronized String[] getEnabledCipherSuites() {
    return ByteUtil2.toStringArray(this.enabledCipherSuites);
  }

  public synchronized void setEnabledCipherSuites(String[] suites) {
    if (suites == null) {
      throw new IllegalArgumentException("Cipher suite names cannot be null");
    } else {
      // Suites missing from the config's list are dropped, and an empty result is kept without
      // error; unlike initialize, this list is not sorted.
      this.enabledCipherSuites = CipherSuite2.parseNames(suites);
      this.enabledCipherSuites.retainAll(this.context.getCipherSuites());
    }
  }

  public String[] getSupportedCipherSuites() {
    return ByteUtil2.toStringArray(CipherSuite2.getSuitesForMode(this.fipsMode, this.suiteBMode));
  }

  public synchronized String[] getEnabledProtocols() {
    return ByteUtil2.toStringArray(this.enabledProtocols);
  }

  public synchronized void setEnabledProtocols(String[] protocols) {
    // filterEnabled already restricts the list to allowed versions and throws if nothing remains.
    // The sort orders by version code, so {"TLSv1.2","TLSv1"} becomes [TLSv1, TLSv1.2].
    this.enabledProtocols = ProtocolVersion.filterEnabled(protocols, this.fipsMode, this.suiteBMode);
    List allowed = ProtocolVersion.getAllowedVersions(this.fipsMode, this.suiteBMode);

    this.enabledProtocols.retainAll(allowed);
    Collections.sort(this.enabledProtocols);
  }

  public String[] getSupportedProtocols() {
    return ByteUtil2.toStringArray(ProtocolVersion.getAllowedVersions(this.fipsMode, this.suiteBMode));
  }

  public synchronized boolean getNeedClientAuth() {
    return this.needClientAuth;
  }

  /**
   * Setting need always clears want, so setWantClientAuth(true) followed by
   * setNeedClientAuth(false) leaves both false.
   */
  public synchronized void setNeedClientAuth(boolean needClientAuth) {
    this.needClientAuth = needClientAuth;
    this.wantClientAuth = false;
  }

  public synchronized boolean getWantClientAuth() {
    return this.wantClientAuth;
  }

  public synchronized void setWantClientAuth(boolean wantClientAuth) {
    this.wantClientAuth = wantClientAuth;
    this.needClientAuth = false;
  }

  public synchronized boolean getUseClientMode() {
    return this.useClientMode;
  }

  public synchronized void setUseClientMode(boolean useClientMode) {
    this.useClientMode = useClientMode;
  }

  public synchronized String toString() {
    return new StringBuffer().append("wantClientAuth: ").append
            (this.wantClientAuth).append(", needClientAuth: ").append(this.needClientAuth).append(", sessionCreationEnabled: ").append(this.sessionCreationEnabled).append
            ("\n  enabledProtocols: ").append(this.enabledProtocols.toString()).append("\n  enabledCipherSuites: ").append(this.enabledCipherSuites.toString()).toString();
  }
}
