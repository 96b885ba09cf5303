/*
 * Server socket that wraps each accepted plain socket in an SSL socket. Construction reads the
 * FIPS and Suite B modes from the context's config and derives the default enabled protocols and
 * cipher suites from them. The setters change these per-socket settings under the object lock.
 * accept copies the current values into a new RecordLayer, which it hands to SslSocketImpl2. Want
 * and need client auth exclude each other: setting one clears the other.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocket;

/**
 * Implementation of the JSSE SSLServerSocket.
 */
public final class SSLServerSocket2 extends SSLServerSocket {

    private SslContextImpl context;
    private boolean wantClientAuth;
    private boolean needClientAuth;
    private boolean sessionCreation;
    /**
     * The setters and configure narrow these lists in place (retainAll, sort), so the lists
     * returned by the helpers must be mutable.
     */
    private List enabledProtocols;
    private List enabledCipherSuites;
    /**
     * Passed to each accepted connection's setClientMode; it is false until set.
     */
    private boolean useClientMode;
    private FIPS140Mode fipsMode;
    private SuiteBMode suiteBMode;

    public SSLServerSocket2(SslContextImpl sc) throws IOException {
        super();
        configure(sc);
    }

    public SSLServerSocket2(SslContextImpl sc, int port) throws IOException {
        super(port);
        configure(sc);
    }

    public SSLServerSocket2(SslContextImpl sc, int port, int backlog) throws IOException {
        super(port, backlog);
        configure(sc);
    }

    public SSLServerSocket2(SslContextImpl sc, int port, int backlog, InetAddress iface) throws IOException {
        super(port, backlog, iface);
        configure(sc);
    }

    /**
     * Shared by all constructors and run after the superclass has set up the port. Protocols are
     * resolved first because the suite filter takes them as input. The suite list is then passed
     * with the context's server suites to CipherSuite3.intersect. Session creation starts enabled.
     */
    private void configure(SslContextImpl sc) {
        context = sc;
        fipsMode = context.getConfig().fipsMode;
        suiteBMode = context.getConfig().suiteBMode;
        enabledProtocols = ProtocolVersion.getSupportedProtocols(fipsMode, suiteBMode);
        enabledCipherSuites = CipherSuite3.filterSupported(fipsMode, suiteBMode, enabledProtocols);
        CipherSuite3.intersect(enabledCipherSuites, context.getServerSuites());
        sessionCreation = true;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#accept()
     */
    public synchronized Socket accept() throws IOException {
        // Blocks until a TCP connection arrives. The settings are read afresh for each connection,
        // so a setter call only affects sockets accepted after it.
        Socket sock = super.accept();

        RecordLayer conn = new RecordLayer(context);
        conn.setClientMode(useClientMode);
        conn.setSessionCreation(sessionCreation);
        // The setters keep at most one of the two flags true, so this forwards whichever one is
        // set, and neither when both are false.
        if (wantClientAuth) {
            conn.setWantClientAuth(wantClientAuth);
        } else if (needClientAuth) {
            conn.setNeedClientAuth(needClientAuth);
        }
        conn.setEnabledProtocolList(enabledProtocols);
        conn.setEnabledSuiteList(enabledCipherSuites);
        return new SslSocketImpl2(conn, sock, sock.getInetAddress(), sock.getPort(), true);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnableSessionCreation()
     */
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnableSessionCreation(boolean)
     */
    public synchronized void setEnableSessionCreation(boolean session) {
        sessionCreation = session;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnabledCipherSuites()
     */
    public synchronized String[] getEnabledCipherSuites() {
        return com.rsa.jsse.engine.util.ByteUtil.toStringArray(enabledCipherSuites);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnabledCipherSuites(java.lang.String[])
     */
    public synchronized void setEnabledCipherSuites(String[] suites) {
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        }

        // Names are parsed and checked against the Suite B mode. retainAll then drops, without
        // error, any suite missing from the context's server suites.
        enabledCipherSuites = CipherSuite3.fromNames(suites);
        CipherSuite3.validateSuiteB(suiteBMode, enabledCipherSuites);
        enabledCipherSuites.retainAll(context.getServerSuites());
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        // Computed fresh from the modes on each call. Unlike the enabled list, this list is not
        // narrowed by the context's server suites.
        return com.rsa.jsse.engine.util.ByteUtil.toStringArray(CipherSuite3.getCandidates(fipsMode,
                suiteBMode));
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnabledProtocols()
     */
    public synchronized String[] getEnabledProtocols() {
        return com.rsa.jsse.engine.util.ByteUtil.toStringArray(enabledProtocols);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnabledProtocols(java.lang.String[])
     */
    public synchronized void setEnabledProtocols(String[] protocols) {
        // The result is trimmed to the protocols supported under the current modes and sorted by
        // natural order. The caller's ordering is not kept.
        enabledProtocols = ProtocolVersion.resolveEnabled(protocols, fipsMode, suiteBMode);
        List supportedProtocols = ProtocolVersion.getSupportedProtocols(fipsMode, suiteBMode);
        enabledProtocols.retainAll(supportedProtocols);
        Collections.sort(enabledProtocols);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getSupportedProtocols()
     */
    public String[] getSupportedProtocols() {
        List supported = ProtocolVersion.getSupportedProtocols(fipsMode, suiteBMode);
        return com.rsa.jsse.engine.util.ByteUtil.toStringArray(supported);
    }

    public synchronized boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public synchronized void setNeedClientAuth(boolean need) {
        // Setting need clears want. Calling setNeedClientAuth(false) therefore leaves both flags
        // false.
        needClientAuth = need;
        wantClientAuth = false;
    }

    public synchronized boolean getWantClientAuth() {
        return wantClientAuth;
    }

    public synchronized void setWantClientAuth(boolean want) {
        // The mirror of setNeedClientAuth: want clears need, keeping at most one flag true.
        wantClientAuth = want;
        needClientAuth = false;
    }

    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    public synchronized void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
        // It holds the same lock as the setters, so the flags and lists are read as one consistent
        // snapshot.
        StringBuffer sb = new StringBuffer();
        sb.append("wantClientAuth: ").append(wantClientAuth);
        sb.append(", needClientAuth: ").append(needClientAuth);
        sb.append(", sessionCreationEnabled: ").append(sessionCreation);
        sb.append("\n  enabledProtocols: ").append(enabledProtocols.toString());
        sb.append("\n  enabledCipherSuites: ").append(enabledCipherSuites.toString());
        return sb.toString();
    }
}
