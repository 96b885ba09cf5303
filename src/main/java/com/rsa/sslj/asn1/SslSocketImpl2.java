/*
 * Adapts a plain TCP socket into an SSLSocket by routing application data through a record-layer
 * engine and a connection object. Every constructor ends in the private one, which stores the
 * engine and socket, builds an SslSocketImpl over both, and wraps that in the input and output
 * streams handed to callers. Constructors taking an SslContextImpl create a fresh RecordLayer,
 * force client mode and, when a destination is known, record the peer name and port on the engine.
 * connect does the same for sockets created unconnected. TLS settings go to the engine, socket
 * options to the raw socket, and close and shutdown calls to the connection.
 */
package com.rsa.sslj.asn1;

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

public final class SslSocketImpl2 extends SSLSocket {

    private final Socket socket;
    private final RecordLayer engine;
    private final SslSocketImpl connection;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * Creates an unconnected default socket; the null address means no peer is recorded until
     * connect supplies one, so the -1 port is never passed to the engine.
     */
    SslSocketImpl2(final SslContextImpl context) throws IOException {
        this(
            context,
            SocketFactory.getDefault().createSocket(),
            (InetAddress) null,
            -1,
            true);

    }

    SslSocketImpl2(final SslContextImpl context,
        final InetAddress address,
        final int port) throws IOException {

        this(
            context,
            SocketFactory.getDefault().createSocket(address, port),
            address, port, true);
    }

    SslSocketImpl2(final SslContextImpl context,
        final InetAddress address,
        final int port,
        final InetAddress localAddress,
        final int localPort) throws IOException {

        this(
            context,
            SocketFactory.getDefault().createSocket(
                address,
                port,
                localAddress,
                localPort),
            address, port, true
        );
    }

    SslSocketImpl2(final SslContextImpl context,
        final Socket socket,
        final InetAddress address,
        final int port,
        final boolean autoClose) throws IOException {

        // Delegating to the engine-based constructor records the peer only for a non-null address;
        // client mode is set afterwards on the new engine.
        this(new RecordLayer(context), socket, address, port, autoClose);
        this.engine.setClientMode(true);
    }

    SslSocketImpl2(final SslContextImpl context,
        final Socket socket,
        final String hostName,
        final int port,
        final boolean autoClose) throws IOException {

        // Unlike the InetAddress variant, the host name is passed to setPeer as given, with no
        // null check and no lookup.
        this(new RecordLayer(context), socket, autoClose);
        this.engine.setClientMode(true);
        this.engine.setPeer(hostName, port);
    }

    /**
     * This constructor does not change the engine's client mode, so a caller supplying its own
     * engine keeps whatever mode it already set.
     */
    SslSocketImpl2(final RecordLayer engine,
        final Socket socket,
        final InetAddress address,
        final int port,
        final boolean autoClose) throws IOException {

        this(engine, socket, autoClose);

        if (address != null) {
            this.engine.setPeer(hostNameOf(address), port);
        }
    }

    private SslSocketImpl2(final RecordLayer engine,
            final Socket socket,
            final boolean autoClose) throws IOException {

        // The engine and socket must be assigned before SslSocketImpl is built, because it
        // receives both fields; the streams wrap the connection, so every read and write goes
        // through its record processing.
        this.engine = engine;
        this.socket = socket;
        connection = new SslSocketImpl(this.socket, this.engine, autoClose, this);
        inputStream = new SourceInputStream(connection);
        outputStream = new SinkOutputStream(connection);
    }

    private static String hostNameOf(final InetAddress address) {
        if (address == null) {
            return null;
        }

        final String s = address.toString();
        final int index = s.indexOf("/");
        if (index < 1) {
            return address.getHostAddress();
        }

        return s.substring(0, index);
    }

    @Override
    public void addHandshakeCompletedListener(final HandshakeCompletedListener listener) {
        connection.addHandshakeListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(final HandshakeCompletedListener listener) {
        connection.removeHandshakeListener(listener);
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(final String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(final String[] versions) {
        engine.setEnabledProtocols(versions);
    }

    @Override
    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    @Override
    public SSLSession getSession() {
        // Forces the handshake so that the session returned is the negotiated one; an I/O failure
        // yields SslSession.NULL_SESSION instead of propagating, because SSLSocket.getSession
        // declares no checked exception.
        try {
            connection.startHandshake();
        }
        catch (final IOException e) {
            return SslSession.NULL_SESSION;
        }

        return engine.getSession();
    }

    public SSLSession flushAndGetSession() {
        try {
            // Flushes pending output instead of starting a handshake, then reads the engine's
            // current session, with the same NULL_SESSION fallback on failure.
            connection.flush();
        }
        catch (final IOException e) {
            return SslSession.NULL_SESSION;
        }

        return engine.getSession();
    }

    @Override
    public boolean getUseClientMode() {
        return engine.isClientMode();
    }

    @Override
    public void setUseClientMode(final boolean mode) {
        engine.setClientMode(mode);
    }

    @Override
    public boolean getWantClientAuth() {
        return engine.isWantClientAuth();
    }

    @Override
    public void setWantClientAuth(final boolean want) {
        engine.setWantClientAuth(want);
    }

    @Override
    public boolean getNeedClientAuth() {
        return engine.isClientAuthNeeded();
    }

    @Override
    public void setNeedClientAuth(final boolean need) {
        engine.setNeedClientAuth(need);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return engine.isSessionCreation();
    }

    @Override
    public void setEnableSessionCreation(final boolean allow) {
        engine.setSessionCreation(allow);
    }

    @Override
    public void startHandshake() throws IOException {
        // The engine is told to process the handshake before the connection runs it, and a
        // zero-length write through the connection follows; none of the three calls catches an
        // IOException.
        engine.processHandshake();
        connection.startHandshake();
        connection.write(new byte[0], 0, 0);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public void bind(final SocketAddress addr) throws IOException {
        socket.bind(addr);
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    @Override
    public void connect(final SocketAddress endpoint) throws IOException {
        // A timeout of 0 means java.net.Socket waits with no limit.
        connect(endpoint, 0);
    }

    @Override
    public void connect(final SocketAddress endpoint, final int timeout) throws IOException {
        // The raw socket connects first, so a connection failure leaves the engine's peer
        // unchanged.
        socket.connect(endpoint, timeout);

        if (endpoint instanceof InetSocketAddress) {
            final InetSocketAddress address = (InetSocketAddress)endpoint;
            final String hostname;
            // An unresolved address keeps the caller's host name; a resolved one goes through
            // hostNameOf and may yield a literal IP. Endpoints that are not InetSocketAddress
            // never set a peer.
            if (address.isUnresolved()) {
                hostname = address.getHostName();
            }
            else {
                hostname = hostNameOf(address.getAddress());
            }

            if (hostname != null) {
                engine.setPeer(hostname, address.getPort());
            }
        }
    }

    @Override
    public SocketChannel getChannel() {
        // No NIO channel is offered, even if the wrapped socket has one.
        return null;
    }

    @Override
    public InetAddress getInetAddress() {
        // Address, port and option accessors from here on read the raw socket directly, except the
        // out-of-band methods and the closed and shutdown state.
        return socket.getInetAddress();
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        // getOOBInline, setOOBInline and sendUrgentData all refuse out-of-band data with a
        // SocketException.
        throw new SocketException("This method is not supported by SSLSockets");
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        // Closed state comes from the connection, not the raw socket, so it reflects the TLS
        // layer's view.
        return !connection.isOpen();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isInputShutdown() {
        return connection.isInputClosed();
    }

    @Override
    public boolean isOutputShutdown() {
        return connection.isOutputClosed();
    }

    @Override
    public void sendUrgentData(final int value) throws IOException {
        throw new SocketException("This method is not supported by SSLSockets");
    }

    @Override
    public void setKeepAlive(final boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public void setOOBInline(final boolean on) throws SocketException {
        throw new SocketException("This method is not supported by SSLSockets");
    }

    @Override
    public void setPerformancePreferences(final int connectionTime, final int latency, final int bandwidth) {
        socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public void setReceiveBufferSize(final int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(final boolean reuse) throws SocketException {
        socket.setReuseAddress(reuse);
    }

    @Override
    public void setSendBufferSize(final int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    @Override
    public void setSoLinger(final boolean on, final int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public void setSoTimeout(final int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(final boolean noDelay) throws SocketException {
        socket.setTcpNoDelay(noDelay);
    }

    @Override
    public void setTrafficClass(final int clazz) throws SocketException {
        socket.setTrafficClass(clazz);
    }

    @Override
    public void shutdownInput() throws IOException {
        // Input is only marked closed on the connection; the raw socket's input is not shut down
        // here.
        connection.markInputClosed();
    }

    @Override
    public void shutdownOutput() throws IOException {
        // Output shutdown goes through the connection's outbound close rather than the raw socket.
        connection.closeOutbound();
    }

    @Override
    public String toString() {
        // The engine's session is fetched and discarded. Every later getSession call runs the
        // handshake path, so printing the socket can start a handshake. A client result looks like
        // "ClientMode, CipherSuite: X, Protocol: Y"; server mode also shows both client-auth
        // flags.
        engine.getSession();

        return getUseClientMode() ?
            ("ClientMode" +
                ((getSession() == null) ?
                    "" :
                    (", CipherSuite: " +
                     getSession().getCipherSuite() +
                     ", Protocol: " +
                     getSession().getProtocol())))

             : ("ServerMode" +
                     ", wantClientAuth: " + getWantClientAuth() +
                     ", needClientAuth: " + getNeedClientAuth() +
                     ((getSession() == null) ?
                         "" :
                         (", CipherSuite: " +
                          getSession().getCipherSuite() +
                          ", Protocol: " +
                          getSession().getProtocol())));
    }
}
