package com.rsa.sslj.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Blocking socket streams over an EngineState. Only one read and one write run at a time, claimed
 * through the reading and writing flags under this monitor; waiters use wait and notifyAll on
 * this.
 */
final class SslSocketImpl {

    private static final int EXTRA_BUFFER_SIZE = 4096;

    private static final int WAIT_NONE  = 0;
    private static final int WAIT_READ  = 1;
    private static final int WAIT_WRITE = 2;

    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    private final Socket socket;
    private final SslSocketImpl2 session;

    private final EngineState engine;
    private final boolean clientMode;

    private boolean blockingRead;

    private int packetBufferSize;
    private int appBufferSize;

    // buffer used to hold app data read from socket but unconsumed by caller
    private ByteBuffer inAppBuffer;

    // SSL/TLS packet data read from the socket
    private ByteBuffer inPacketBuffer;

    // outbound buffer
    private ByteBuffer outPacketBuffer;

    // true if the connection is open
    private boolean open;

    private InputStream input;
    private OutputStream output;

    private boolean inputClosed;
    private boolean outputClosed;
    private boolean inputShutdown;
    private boolean outputShutdown;

    private boolean handshakeDone;

    private boolean reading;
    private boolean writing;

    private Map listeners = new HashMap();

    SslSocketImpl(Socket socket, EngineState engine, boolean clientMode, SslSocketImpl2 session) {
	this.socket = socket;
	this.engine = engine;
	this.clientMode = clientMode;
	this.session = session;

	SSLSessionImpl sessionImpl = engine.getSession();
	packetBufferSize = sessionImpl.getPacketBufferSize();
	appBufferSize = sessionImpl.getApplicationBufferSize();

	// Each buffer gets 4096 bytes of slack. inPacketBuffer holds unconsumed packet bytes between
	// position and limit, so limit 0 means empty. In inAppBuffer and outPacketBuffer, position is
	// the number of bytes held.
	inAppBuffer = ByteBuffer.allocate(appBufferSize + EXTRA_BUFFER_SIZE);
	inPacketBuffer = ByteBuffer.allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
	inPacketBuffer.limit(0);
	outPacketBuffer = ByteBuffer.allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
	open = true;
    }

    synchronized void addHandshakeListener(HandshakeCompletedListener listener) {
	if(listener == null) {
	    throw new IllegalArgumentException("HandshakeCompletedListener cannot be null");
	}
	// The caller's access control context is kept for the notification; registering the same
	// listener again replaces it.
	this.listeners.put(listener, AccessController.getContext());
    }

    synchronized void removeHandshakeListener(HandshakeCompletedListener listener) {
	if(listener == null) {
	    throw new IllegalArgumentException("handshakeCompletedListener was null");
	}

	if(this.listeners.remove(listener) == null) {
	    throw new IllegalArgumentException("HandshakeCompletedListener was not registered");
	}
    }

    synchronized void close() throws IOException {
	// A second close returns at once.
	if(!this.open) { return; }
	this.open = false;

	// The socket is closed (client mode) or the inbound side is drained
	// (otherwise) even if closing input and output fails. In client mode
	// an IOException from closing is not propagated.
	try
	{
		// In server mode the inbound side is drained until the engine reports it is done; in
		// client mode the socket is simply closed.
		if (clientMode == false) {
			// drain inbound data with blocking reads
			this.blockingRead = true;
		}

		markInputClosed();
		markOutputClosed();
	}
	catch(IOException exception)
	{ 
		if (clientMode == false) {
			throw exception;
		}
	}
	finally
	{
		if (clientMode) {
			socket.close();
		} else {
			waitForInboundClose();
		}
	}
    }

    private void waitForInboundClose() throws IOException {
	// run the inbound engine until it closes, reading in from the
	// network as necessary.

	try {
	    // finish in-progress reads
	    while(this.reading) {
		// This waits for an active reader, so the drain loop does not share inPacketBuffer with
		// it.
		wait();
	    }
	} catch (InterruptedException e) { throw new InterruptedIOException(); }

	while(!this.engine.isInboundDone()) {
	
	    pumpEngine(WAIT_READ);
	
	    // The empty destination sends any application data into inAppBuffer.
	    if(unwrapStep(EMPTY_BUFFER)) {
		fillInbound(blockingRead);
	    }
	}
    }

    private void checkOpen() throws SocketException {
	if(!this.open) { throw new SocketException("Socket is closed"); }
    }

    private void closeQuietly() {
	try {
	    close();
	} catch(Throwable t) { /* ignore */ }
    }

    synchronized boolean isOpen() {
	return this.open;
    }

    synchronized void markInputClosed() {
	this.inputClosed = true;
	notifyAll();
    }

    synchronized void markOutputClosed() throws IOException {
	// Only the first call closes the engine's outbound side and pumps the close message out.
	if(!outputClosed) {
	    outputClosed = true;
	    notifyAll();
	    engine.closeOutbound();
	    pumpEngine(WAIT_NONE);
	}
    }

    synchronized boolean isInputClosed() {
	return inputClosed;
    }

    synchronized boolean isOutputClosed() {
	return outputClosed;
    }

    void writeBytes(byte[] b, int off, int len) throws IOException {
	writeBuffer(ByteBuffer.wrap(b, off, len));
    }

    private void writeBuffer(ByteBuffer buf) throws IOException {
	if(buf == null) { throw new IllegalArgumentException(); }

	synchronized (this) {
	    // wait for other write operations
	    try {
		// Writers take turns; closing output also releases waiting writers.
		while(!outputClosed && writing) {
		    wait();
		}
	    } catch (InterruptedException e) { throw new InterruptedIOException(); }

	    // socket might have been closed while waiting
	    checkOpen();

	    if (this.engine.isOutboundDone()) {
		this.outputClosed = true;
	    }

	    // throw SocketException if socket output has been shutdown
	    // or engine outbound is closed

	    if(outputClosed || engine.isOutboundDone()) {
		throw new SocketException("Socket output is shut down");
	    }

	    // reserve writing capability
	    writing = true;
	}

	// Stays true until the data is sent, so any failure except an interrupted write closes the
	// socket in finally.
	boolean closeSocket = true;
	int start = buf.position();

	try {
	    // do handshake and wrap so long as data is left to be written
	    do {
		pumpEngine(WAIT_WRITE);

		// Overflow means outPacketBuffer is full: it is flushed and the loop wraps again.
		if(wrapBuffer(buf)) {
		    writeOutbound();
		}

	    } while(buf.hasRemaining() && !engine.isOutboundDone());

	    // write any buffered outbound data
	    writeOutbound();

	    closeSocket = false;

	    if(buf.hasRemaining()) {
		throw new SocketException("Socket is closed or output is shut down");
	    }
	} catch(InterruptedIOException ioe) {
	    closeSocket = false;
	    // set the number of bytes transferred
	    ioe.bytesTransferred = buf.position() - start;
	    throw ioe;
	} finally {
	    synchronized (this) {
		// Set writing to false allowing other write operations
		writing = false;
		notifyAll();
		if(closeSocket) { closeQuietly(); }
	    }
	}
    }

    synchronized int available() throws IOException {
	checkOpen();

	if(inputClosed) { return 0; }
	// This returns 0 instead of waiting for the active reader.
	if(reading) {
	    /* a read is in progress */
	    return 0; 
	}

	// The socket is read only while it reports available bytes, so this call does not wait for the
	// peer.
	if(inAppBuffer.position() == 0) {

	    if(input == null) { input = socket.getInputStream(); }

	    // unwrap buffered packet data; whenever the engine needs more
	    // input, read from the socket while it reports available bytes
	    for(;;) {
		if (unwrapStep(EMPTY_BUFFER)) {
		    if (input.available() > 0) {
			fillInbound(blockingRead);
		    } else {
			break;
		    }
		} else {
		    break;
		}
	    }
	}

	return inAppBuffer.position();
    }

    int readBytes(byte[] buf, int off, int len) throws IOException {
	return readBuffer(ByteBuffer.wrap(buf, off, len));
    }

    private int readBuffer(ByteBuffer buf) throws IOException {

	if(buf == null) { throw new IllegalArgumentException(); }

	synchronized (this) {
	    checkOpen();

	    // A zero-length request returns 0 before waiting for other readers.
	    if(!buf.hasRemaining()) { return 0; }

	    // wait for other reads
	    try {
	        while(!inputClosed && reading) {
		    wait();
	        }
	    } catch (InterruptedException e) { throw new InterruptedIOException(); }

	    // socket could have been closed while waiting
	    checkOpen();

	    // return early if we're closed
	    if(inputClosed) { return -1; }

	    // check for existing data
	    if(inAppBuffer.position() > 0) {
		// Already decrypted bytes are returned without touching the socket.
		return moveBytes(inAppBuffer, buf);
	    }

	    // reserve reading capability
	    reading = true;
	}

	boolean closeSocket = true;
	boolean cleanlyClosed = false;
	int start = buf.position();

	try {
	    // The loop runs until either buffer receives bytes or the inbound side is done.
	    while(buf.position() == start && inAppBuffer.position() == 0
		  && !engine.isInboundDone()) {

		pumpEngine(WAIT_READ);

		boolean needsInput = unwrapStep(buf);
		boolean block;

		synchronized(this) {
		    // Check for closed input
		    if(inputClosed) {
			// invalidate inAppBuffer
			buf.position(start);
			// Closed input discards any partial result, and the read reports end of stream.
			inAppBuffer.clear();
			break;
		    }
		    block = blockingRead;
		}

		if(needsInput) {
		    fillInbound(block);
		}
	    }

	    closeSocket = false;

	    // If unwrapping went into inAppBuffer, this copies into the caller's buffer.
	    if(buf.position() == start && inAppBuffer.position() > 0) {
		moveBytes(inAppBuffer, buf);
	    }

	    // no new bytes: the engine inbound is done or input was closed
	    if(buf.position() == start) {
		// A -1 marks input closed in finally.
		cleanlyClosed = true;
		return -1;
	    }

	    return buf.position() - start;

	} catch(InterruptedIOException iioe) {
	    closeSocket = false;
	    iioe.bytesTransferred = buf.position() - start;
	    throw iioe;
	} finally {
	    // Synchronize to guarantee other threads
	    // see updated values
	    synchronized (this) {
		if (cleanlyClosed) {
		    inputClosed = true;
		}
		// Set reading to false allowing other read operations
		reading = false;
		notifyAll();
		if(closeSocket) { closeQuietly(); }
	    }
	}
    }

    synchronized void flush() throws IOException {
	// Once the handshake is done, this does nothing; before that, it starts the handshake and
	// drives it.
	if(handshakeDone || this.engine.isOutboundDone()) { return; }

	boolean closeSocket = true;

	try {
	    engine.beginHandshake();
	    pumpEngine(WAIT_NONE);
	    closeSocket = false;
	} finally {
	    if(closeSocket) { closeQuietly(); }
	}
    }

    /**
     * WAIT_READ returns when the engine needs to unwrap, so the reader does it. WAIT_WRITE returns
     * when it needs to wrap, so the writer wraps its own data. WAIT_NONE drives both sides here.
     */
    private synchronized void pumpEngine(int state) throws IOException {

	// execute handshakes and tasks
	boolean needWrapFlush = false;

	try {
	    while(true) {

		EngineResult.HandshakeAction handshakeAction = engine.nextHandshakeAction();

		if(handshakeAction == EngineResult.HandshakeAction.NONE) {

		    // Deferred bytes are flushed only when no writer owns outPacketBuffer.
		    if(needWrapFlush && !writing) {
			writeOutbound();
		    }
		    return;

		} else if (handshakeAction == EngineResult.HandshakeAction.NEED_TASK) {

		    Runnable task = engine.takeDelegatedTask();

		    if(task != null) {
			task.run();
		    }
		    // This wakes threads waiting for the task to finish.
		    notifyAll();

		} else if(handshakeAction == EngineResult.HandshakeAction.NEED_UNWRAP) {

		    // Pending handshake bytes are sent before waiting for the peer's reply.
		    if(state == WAIT_WRITE || !writing) {
			writeOutbound();
		    }
		    needWrapFlush = false;
		    if(state == WAIT_READ) {
			return;
		    }

		    if(reading) {
			// The active reader will unwrap; wait releases this monitor meanwhile.
			wait();
		    } else {
			if(unwrapStep(EMPTY_BUFFER)) {
			    fillInbound(blockingRead);
			}
		    }

		} else if (handshakeAction == EngineResult.HandshakeAction.NEED_WRAP) {

		    if(state == WAIT_WRITE) { return; }

		    if(writing) { wait(); }
		    else if(wrapBuffer(EMPTY_BUFFER)) {
			writeOutbound();
			needWrapFlush = false;
		    } else {
			// wrap came up short, needs to flush
			needWrapFlush = true;
		    }
		}
	    }

	} catch(InterruptedException e) { throw new InterruptedIOException(); }
    }

    /**
     * Unwraps buffered packet data into dst, or into inAppBuffer when dst has
     * no room or inAppBuffer already holds data. inAppBuffer and inPacketBuffer
     * are enlarged when needed.
     * 
     * @param dst destination buffer
     * @return true if more packet data should be read from the socket
     */
    private boolean unwrapStep(ByteBuffer dst) throws IOException {

	// only call unwrap if there is unprocessed data
	if (!inPacketBuffer.hasRemaining()) {
	    // An empty packet buffer means the socket must be read first.
	    return true;
	}

	EngineResult result;
	EngineResult.ResultStatus status;

	synchronized(this) {
	    // discard buffered application data once input is closed
	    if (inputClosed) {
		inAppBuffer.clear();
	    }
	}
	
	ByteBuffer unwrapDst;
	boolean useInAppBuffer;

	// only use dst as first unwrap target if inAppBuffer is empty,
	// otherwise unwrap into inAppBuffer.

	if (inAppBuffer.position() <= 0 && dst.hasRemaining()) {
	    useInAppBuffer = false;
	    unwrapDst = dst;
	} else {
	    useInAppBuffer = true;
	    unwrapDst = inAppBuffer;
	}

	for(;;) {

	    result = engine.unwrap(inPacketBuffer, unwrapDst);

	    synchronized (this) {
		notifyAll(); 

		if (result.getHandshakeAction() == EngineResult.HandshakeAction.FINISHED) {
		    notifyHandshakeCompleted();
		}
	    }

	    status = result.getResultStatus();

	    if (status == EngineResult.ResultStatus.BUFFER_OVERFLOW) {
		// The first overflow switches to inAppBuffer before anything is grown.
		if (!useInAppBuffer) {
		    useInAppBuffer = true;
		    unwrapDst = inAppBuffer;
		} else {
		    /*
		     * inAppBuffer is too small: double it and retry.
		     */
		    appBufferSize = engine.getSession().getApplicationBufferSize();

		    // A capacity of 20480 becomes 40960 with its bytes kept. If enough room already
		    // remains, nothing grows and unwrap is retried.
		    if(inAppBuffer.remaining() < appBufferSize) {
			inAppBuffer.flip();
			ByteBuffer tmp = ByteBuffer.allocate(2 * inAppBuffer.capacity());
			tmp.put(inAppBuffer);
			inAppBuffer = tmp; 
			if(useInAppBuffer) {
			    unwrapDst = tmp;
		        }
		    }
		} 
	    }
	    else {
		// break out on anything other than buffer_overflow
		break;
	    }
	}

	if (status == EngineResult.ResultStatus.BUFFER_UNDERFLOW) {

	    // Underflow with a full buffer means the record does not fit. Otherwise, fillInbound's
	    // compact makes room.
	    if (inPacketBuffer.limit() == inPacketBuffer.capacity())
	    {
		/*
		 * the packet buffer is full; move its data into a new buffer
		 * sized from the session's current packet buffer size.
		 */
		packetBufferSize = engine.getSession().getPacketBufferSize();

		ByteBuffer tmp = ByteBuffer.allocate(packetBufferSize + EXTRA_BUFFER_SIZE);
		tmp.put(inPacketBuffer).flip();
		inPacketBuffer = tmp;
	    }

	    return true;
	} else {
	    // The input is shut down at most once.
	    if (clientMode && status == EngineResult.ResultStatus.CLOSED && !inputShutdown) {
		/*
		 * in client mode, shut down the socket input once the
		 * engine reports closed
		 */

		inputShutdown = true;
		socket.shutdownInput();
	    }
	}
	return false;
    }

    private void fillInbound(boolean block) throws IOException {
	if (input == null) {
	    input = this.socket.getInputStream();
	}
	// Position 100 and limit 300 become position 0 and limit 200, so the free space follows the
	// data.
	inPacketBuffer.compact().flip(); // keep only the unconsumed packet data

	try {
	    // A blocking read asks for one byte; a non-blocking read fills all free space.
	    int increase = block ? 1 : inPacketBuffer.capacity() - inPacketBuffer.limit();
	    int read = this.input.read(inPacketBuffer.array(), inPacketBuffer.arrayOffset() + inPacketBuffer.limit(), increase);      
	    // End of stream closes the engine's inbound side.
	    if (read == -1) {
		engine.closeInbound();
	    } else {
		inPacketBuffer.limit(inPacketBuffer.limit() + read);
	    }
	} catch (InterruptedIOException iioe) {
	    // Bytes that arrived before the timeout are kept.
	    int read = iioe.bytesTransferred;
	    inPacketBuffer.limit(inPacketBuffer.limit() + read);
	    throw iioe;
	}
    }

    /**
     * @return true - buffer_overflow occurred
     */
    private boolean wrapBuffer(ByteBuffer src) throws IOException {

	EngineResult result = this.engine.wrap(src, outPacketBuffer);

	assert(result.getResultStatus() != EngineResult.ResultStatus.BUFFER_UNDERFLOW);

	synchronized (this) {
	    // Notify any waiting operations
	    notifyAll();

	    if (result.getHandshakeAction() == EngineResult.HandshakeAction.FINISHED) {
		notifyHandshakeCompleted();
	    }

	    // When outbound is closed no bytes are produced
	    if (result.getResultStatus() == EngineResult.ResultStatus.CLOSED) {
		assert(result.getBytesProduced() == 0);
		outputClosed = true;
	    }

	    // When buffer over flow, bytes produced will not be returned
	    if (result.getResultStatus() == EngineResult.ResultStatus.BUFFER_OVERFLOW) {
		assert(result.getBytesProduced() == 0);
		return true;
	    } else {
		return false;
	    }
	}
    }

    private void writeOutbound() throws IOException {
	if(outPacketBuffer.position() > 0) {

	    if(output == null) { output = socket.getOutputStream(); }

	    try {
		output.write(outPacketBuffer.array(), outPacketBuffer.arrayOffset(), outPacketBuffer.position());
		// Position 0 marks the buffer empty again.
		outPacketBuffer.rewind();
	    } catch(InterruptedIOException ioe) {

		/*
		 * drop the bytes already written and keep the rest
		 */
		if(ioe.bytesTransferred > 0) {
		    // With 500 bytes held and 200 written, the last 300 move to the front and position
		    // becomes 300.
		    outPacketBuffer.limit(outPacketBuffer.position());
		    outPacketBuffer.position(ioe.bytesTransferred);
		    outPacketBuffer.compact();
		}
		throw ioe;
	    }
	}

	// The client half-closes output once, after the engine's outbound side is done.
	if(clientMode && engine.isOutboundDone() && !outputShutdown) {
	    outputShutdown = true;
	    socket.shutdownOutput();
	}
    }

    /**
     * src position is its byte count. With 10 held and room for 4, 4 are copied and 6 shift to the
     * front.
     */
    private static int moveBytes(ByteBuffer src, ByteBuffer dest) {
	int srcPos = src.position();
	int bytesRead = Math.min(srcPos, dest.remaining());

	if(bytesRead > 0) {
	    src.rewind();
	    src.limit(bytesRead);
	    dest.put(src);
	    // copy back the remaining bytes
	    src.limit(srcPos);
	    src.compact();
	}
	return bytesRead;
    }

    private void notifyHandshakeCompleted() {
	handshakeDone = true;
	HandshakeCompletedEvent evt = new HandshakeCompletedEvent(this.session, this.engine.getSession());
	// A copy of the map is passed, so adding or removing listeners does not affect this round.
	// Callbacks run on a daemon thread, outside this monitor.
	new HandshakeNotifier(new HashMap(listeners), evt).start();
    }

    private static class HandshakeNotifier extends Thread {

	private Set entries;
	private HandshakeCompletedEvent event;

	HandshakeNotifier(Map listeners, HandshakeCompletedEvent evt) {
	    super("Notify Handshake Completed");
	    setDaemon(true);
	    entries = listeners.entrySet();
	    this.event = evt;
	}

	public void run() {
	    Iterator it = this.entries.iterator();
	    while(it.hasNext()) {
		final Map.Entry entry = (Map.Entry) it.next();
		AccessControlContext acc = (AccessControlContext) entry.getValue();

		AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() { 
			final HandshakeCompletedListener key = (HandshakeCompletedListener)entry.getKey();
			// Each listener runs under the context that was saved when it registered.
			key.handshakeCompleted(HandshakeNotifier.getEvent(HandshakeNotifier.this));
			return null; 
		    } }, acc);
	    }
	}

	static HandshakeCompletedEvent getEvent(HandshakeNotifier notifier) {
	    return notifier.event;
	}
    }
}
