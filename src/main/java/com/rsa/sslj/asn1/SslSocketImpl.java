/*
 * Runs a blocking SSL socket over a RecordLayer engine. Writes pass application bytes through
 * engine.wrap into netOutBuffer and out the socket stream; reads fill netInBuffer from the socket
 * and unwrap into the caller's array or appInBuffer. processHandshake runs before each read and
 * write to move any handshake forward. The reading and writing flags, guarded by this object's
 * monitor, allow one reader and one writer at a time, with wait/notifyAll handing control between
 * them. Unexpected failures close the socket.
 */
package com.rsa.sslj.asn1;

import com.rsa.sslj.asn1.EngineResult.HandshakeStatus;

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

final class SslSocketImpl
{
  private static final int BUFFER_PADDING = 4096;
  /**
   * Values of processHandshake's mode: 0 for no transfer in progress, 1 from a read, 2 from a
   * write; callers pass the literals.
   */
  private static final int MODE_NONE = 0;
  private static final int MODE_READ = 1;
  private static final int MODE_WRITE = 2;
  /**
   * Nothing to wrap and no room to unwrap into, used to drive handshake records without
   * application data.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
  private final Socket socket;
  private final SslSocketImpl2 connection;
  private InputStream inputStream;
  private boolean inputShutdown;
  private OutputStream outputStream;
  private boolean outputShutdown;
  private final RecordLayer engine;
  
  /**
   * Daemon thread that calls each listener under the AccessControlContext saved when it was
   * registered.
   */
  private static class HandshakeNotifier
    extends Thread
  {
    private Set entries;
    private HandshakeCompletedEvent event;
    
    HandshakeNotifier(Map listeners, HandshakeCompletedEvent event)
    {
      super("Notify Handshake Completed");
      setDaemon(true);
      this.entries = listeners.entrySet();
      this.event = event;
    }
    
    @Override
    public void run()
    {
      Iterator i = this.entries.iterator();
      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry)i.next();
        final HandshakeCompletedListener listener = (HandshakeCompletedListener)entry.getKey();
        AccessControlContext acc = (AccessControlContext)entry.getValue();
        
        AccessController.doPrivileged(new PrivilegedAction()
        {
          public Object run()
          {
            listener.handshakeCompleted(SslSocketImpl.HandshakeNotifier.this.event);
            return null;
          }
        }, acc);
      }
    }
  }
  
  private final boolean clientMode;
  /**
   * Set by close in server mode; while true, readNet asks for one byte per socket read.
   */
  private boolean readFlag;
  private int packetBufferSize;
  private int applicationBufferSize;
  /**
   * Decrypted bytes not yet given to a reader, in write mode: position is the count waiting.
   */
  private ByteBuffer appInBuffer;
  /**
   * Received bytes not yet unwrapped, in read mode: position to limit is unread.
   */
  private ByteBuffer netInBuffer;
  /**
   * Wrapped bytes waiting to be sent, in write mode: position is the count pending.
   */
  private ByteBuffer netOutBuffer;
  private boolean open;
  private boolean inputDone;
  private boolean outputDone;
  private boolean handshakeDone;
  /**
   * Mark that one thread owns the inbound or outbound path; others wait on this monitor until
   * cleared.
   */
  private boolean reading;
  private boolean writing;
  private Map listeners = new HashMap();
  
  SslSocketImpl(Socket conn, RecordLayer engine, boolean isClient, SslSocketImpl2 connection)
  {
    this.socket = conn;
    this.engine = engine;
    this.clientMode = isClient;
    this.connection = connection;
    
    SslSession session = engine.getSession();
    this.packetBufferSize = session.getPacketBufferSize();
    this.applicationBufferSize = session.getApplicationBufferSize();
    
    // Buffers get 4096 bytes beyond the session's sizes; netInBuffer starts with limit 0, holding
    // nothing to unwrap.
    this.appInBuffer = ByteBuffer.allocate(this.applicationBufferSize + 4096);
    this.netInBuffer = ByteBuffer.allocate(this.packetBufferSize + 4096);
    this.netInBuffer.limit(0);
    this.netOutBuffer = ByteBuffer.allocate(this.packetBufferSize + 4096);
    
    this.open = true;
  }
  
  synchronized void addHandshakeListener(HandshakeCompletedListener listener)
  {
    if (listener == null) {
      throw new IllegalArgumentException("HandshakeCompletedListener cannot be null");
    }
    this.listeners.put(listener, AccessController.getContext());
  }
  
  synchronized void removeHandshakeListener(HandshakeCompletedListener listener)
  {
    if (listener == null) {
      throw new IllegalArgumentException("handshakeCompletedListener was null");
    }
    if (this.listeners.remove(listener) == null) {
      throw new IllegalArgumentException("HandshakeCompletedListener was not registered");
    }
  }
  
  /**
   * Only the first call acts. Client mode closes outbound, ignores IOException and closes the
   * socket. Server mode switches to one-byte reads, closes outbound, then drains inbound until the
   * engine reports it closed, rethrowing an IOException after draining.
   */
  synchronized void close()
    throws IOException
  {
    if (this.open)
    {
      this.open = false;
      try
      {
        if (!this.clientMode) {
          this.readFlag = true;
        }
        markInputClosed();
        closeOutbound();
      }
      catch (IOException ex)
      {
        if (!this.clientMode) {
          throw ex;
        }
      }
      finally
      {
        if (this.clientMode) {
          this.socket.close();
        } else {
          drainInbound();
        }
      }
    }
  }
  
  /**
   * Runs with the monitor held from close; wait releases it until an active reader finishes. Since
   * close has marked input done, unwrapPacket discards any decrypted data met while draining.
   */
  private void drainInbound()
    throws IOException
  {
    try
    {
      while (this.reading) {
        wait();
      }
    }
    catch (InterruptedException ex)
    {
      throw new InterruptedIOException();
    }
    while (!this.engine.isInboundClosed())
    {
      processHandshake(1);
      if (unwrapPacket(EMPTY_BUFFER)) {
        readNet(this.readFlag);
      }
    }
  }
  
  private void ensureOpen()
    throws SocketException
  {
    if (!this.open) {
      throw new SocketException("Socket is closed");
    }
  }
  
  private void closeQuietly()
  {
    try
    {
      close();
    }
    catch (Throwable ex) {}
  }
  
  synchronized boolean isOpen()
  {
    return this.open;
  }
  
  synchronized void markInputClosed()
  {
    this.inputDone = true;
    notifyAll();
  }
  
  synchronized void closeOutbound()
    throws IOException
  {
    // The engine is told to close outbound only once; processHandshake(0) then wraps and flushes
    // what it has to send.
    if (!this.outputDone)
    {
      this.outputDone = true;
      notifyAll();
      this.engine.closeOutbound();
      processHandshake(0);
    }
  }
  
  synchronized boolean isInputClosed()
  {
    return this.inputDone;
  }
  
  synchronized boolean isOutputClosed()
  {
    return this.outputDone;
  }
  
  void write(byte[] buffer, int offset, int len)
    throws IOException
  {
    writeBuffer(ByteBuffer.wrap(buffer, offset, len));
  }
  
  /**
   * Waits for any other writer, then owns the outbound path. Each pass lets a handshake step run,
   * wraps what it can and flushes when netOutBuffer is full, until the source is used up or a
   * fatal alert is set. An InterruptedIOException reports the bytes consumed and leaves the socket
   * open; any other exception closes it.
   */
  private void writeBuffer(ByteBuffer buffer)
    throws IOException
  {
    if (buffer == null) {
      throw new IllegalArgumentException();
    }
    synchronized (this)
    {
      try
      {
        while ((!this.outputDone) && (this.writing)) {
          wait();
        }
      }
      catch (InterruptedException ex)
      {
        throw new InterruptedIOException();
      }
      ensureOpen();
      if (this.engine.isFatalAlert()) {
        this.outputDone = true;
      }
      if ((this.outputDone) || (this.engine.isFatalAlert())) {
        throw new SocketException("Socket output is shut down");
      }
      this.writing = true;
    }
    boolean failed = true;
    
    int written = buffer.position();
    try
    {
      do
      {
        processHandshake(2);
        if (wrapPacket(buffer)) {
          flushNetOut();
        }
      } while ((buffer.hasRemaining()) && (!this.engine.isFatalAlert()));
      flushNetOut();
      failed = false;
      // Bytes remain only if a fatal alert stopped the loop; failed is already false, so the
      // socket is not closed here.
      if (buffer.hasRemaining()) {
        throw new SocketException("Socket is closed or output is shut down");
      }
    }
    catch (InterruptedIOException ex)
    {
      failed = false;
      ex.bytesTransferred = (buffer.position() - written);
      throw ex;
    }
    finally
    {
      synchronized (this)
      {
        this.writing = false;
        notifyAll();
        if (failed) {
          closeQuietly();
        }
      }
    }
  }
  
  /**
   * Counts decrypted bytes ready: 0 while input is done or another thread reads. With none
   * buffered, it unwraps records already received into appInBuffer, reading from the socket only
   * while its stream reports bytes available, and stops when none are or inbound closes.
   */
  synchronized int available()
    throws IOException
  {
    ensureOpen();
    if ((this.inputDone) || (this.reading)) {
      return 0;
    }
    if (this.appInBuffer.position() == 0)
    {
      if (this.inputStream == null) {
        this.inputStream = this.socket.getInputStream();
      }
      // keep unwrapping buffered records; read more only once the network buffer is used up
      for (;;)
      {
        if (unwrapPacket(EMPTY_BUFFER))
        {
          if (this.inputStream.available() <= 0) {
            break;
          }
          readNet(this.readFlag);
        }
        else if (this.engine.isInboundClosed())
        {
          break;
        }
      }
    }
    return this.appInBuffer.position();
  }
  
  int read(byte[] buffer, int offset, int len)
    throws IOException
  {
    return readBuffer(ByteBuffer.wrap(buffer, offset, len));
  }
  
  /**
   * Serves appInBuffer first; otherwise owns the inbound path and loops until data reaches the
   * caller's buffer or appInBuffer, or inbound closes. Returns -1 when input is done or nothing
   * could be read, the latter also marking input done. Interruption reports bytes delivered; other
   * failures close the socket.
   */
  private int readBuffer(ByteBuffer buffer)
    throws IOException
  {
    if (buffer == null) {
      throw new IllegalArgumentException();
    }
    synchronized (this)
    {
      ensureOpen();
      if (!buffer.hasRemaining()) {
        return 0;
      }
      try
      {
        while ((!this.inputDone) && (this.reading)) {
          wait();
        }
      }
      catch (InterruptedException ex)
      {
        throw new InterruptedIOException();
      }
      ensureOpen();
      if (this.inputDone) {
        return -1;
      }
      if (this.appInBuffer.position() > 0) {
        return transferBytes(this.appInBuffer, buffer);
      }
      this.reading = true;
    }
    boolean failed = true;
    
    boolean finished = false;
    
    int startPos = buffer.position();
    try
    {
      do
      {
        if ((buffer.position() != startPos) || (this.appInBuffer.position() != 0) || 
          (this.engine.isInboundClosed())) {
          break;
        }
        // Mode 1 makes processHandshake return at NEED_UNWRAP, leaving the unwrap to the next
        // line.
        processHandshake(1);
        boolean needNet = unwrapPacket(buffer);
        
        boolean readRemaining = false;
        synchronized (this)
        {
          // close marked input done meanwhile: what this read produced is dropped and -1 returned.
          if (this.inputDone)
          {
            buffer.position(startPos);
            this.appInBuffer.clear();
            break;
          }
          readRemaining = this.readFlag;
        }
        if (needNet) {
          readNet(readRemaining);
        }
      } while (!finished);
      failed = false;
      // Data went to appInBuffer when the caller's buffer could not take it; move what fits.
      if ((buffer.position() == startPos) && (this.appInBuffer.position() > 0)) {
        transferBytes(this.appInBuffer, buffer);
      }
      if (buffer.position() == startPos)
      {
        finished = true;
        return -1;
      }
      return buffer.position() - startPos;
    }
    catch (InterruptedIOException ex)
    {
      failed = false;
      ex.bytesTransferred = (buffer.position() - startPos);
      throw ex;
    }
    finally
    {
      synchronized (this)
      {
        if (finished) {
          this.inputDone = true;
        }
        this.reading = false;
        notifyAll();
        if (failed) {
          closeQuietly();
        }
      }
    }
  }
  
  synchronized void startHandshake()
    throws IOException
  {
    // No-op after a finished handshake or a fatal alert; processHandshake(0) drives it until the
    // engine stops handshaking.
    if ((this.handshakeDone) || (this.engine.isFatalAlert())) {
      return;
    }
    boolean failed = true;
    try
    {
      this.engine.processHandshake();
      processHandshake(0);
      failed = false;
    }
    finally
    {
      if (failed) {
        closeQuietly();
      }
    }
  }
  
  synchronized void flush()
    throws IOException
  {
    if (this.engine.isFatalAlert()) {
      return;
    }
    boolean failed = true;
    try
    {
      if (!this.handshakeDone) {
        this.engine.processHandshake();
      }
      processHandshake(0);
      failed = false;
    }
    finally
    {
      if (failed) {
        closeQuietly();
      }
    }
  }
  
  /**
   * Steps the engine until it is not handshaking, running delegated tasks inline. NEED_UNWRAP
   * first flushes queued output so the peer gets it before this side waits for a reply. A read
   * returns at NEED_UNWRAP and a write at NEED_WRAP, so the caller's own unwrap or wrap advances
   * the handshake. When another thread owns the needed direction it waits, releasing the monitor.
   */
  private synchronized void processHandshake(int mode)
    throws IOException
  {
    boolean needWrap = false;
    try
    {
      for (;;)
      {
        HandshakeStatus hsStatus = this.engine.getEngineStatus();
        if (hsStatus == HandshakeStatus.NOT_HANDSHAKING)
        {
          if ((needWrap) && (!this.writing)) {
            flushNetOut();
          }
          return;
        }
        if (hsStatus == HandshakeStatus.NEED_TASK)
        {
          Runnable task = this.engine.nextTask();
          if (task != null) {
            task.run();
          }
          notifyAll();
        }
        else if (hsStatus == HandshakeStatus.NEED_UNWRAP)
        {
          // A writer owns netOutBuffer, so only the writer itself (mode 2) or an idle path
          // flushes.
          if ((mode == 2) || (!this.writing)) {
            flushNetOut();
          }
          needWrap = false;
          if (mode == 1) {
            return;
          }
          if (this.reading)
          {
            wait();
          }
          else
          {
            if (unwrapPacket(EMPTY_BUFFER)) {
              readNet(this.readFlag);
            }
          }
        }
        else if (hsStatus == HandshakeStatus.NEED_WRAP)
        {
          if (mode == 2) {
            return;
          }
          if (this.writing)
          {
            wait();
          }
          else if (wrapPacket(EMPTY_BUFFER))
          {
            flushNetOut();
            needWrap = false;
          }
          else
          {
            // Wrapped output stays queued and is flushed when the handshake ends.
            needWrap = true;
          }
        }
      }
    }
    catch (InterruptedException ex)
    {
      throw new InterruptedIOException();
    }
  }
  
  /**
   * Returns true when more network bytes are needed: netInBuffer is empty or holds only part of a
   * record. Output goes straight to dest unless appInBuffer already has data, which keeps bytes in
   * order, or dest has no room.
   */
  private boolean unwrapPacket(ByteBuffer dest)
    throws IOException
  {
    if (!this.netInBuffer.hasRemaining()) {
      return true;
    }
    synchronized (this)
    {
      if (this.inputDone) {
        this.appInBuffer.clear();
      }
    }
    EngineResult.Status status = null;
    boolean useDest = false;
    ByteBuffer out;
    if ((this.appInBuffer.position() > 0) || (!dest.hasRemaining()))
    {
      out = this.appInBuffer;
      useDest = true;
    }
    else
    {
      out = dest;
    }
    do
    {
      EngineResult result = this.engine.unwrap(this.netInBuffer, out);
      synchronized (this)
      {
        notifyAll();
        if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
          notifyHandshakeCompleted();
        }
      }
      status = result.getStatus();
      // On overflow the target first becomes appInBuffer; if that overflows with less room than
      // the session's application buffer size, it is doubled, e.g. capacity 20000 becomes 40000
      // keeping its bytes.
      if (status == EngineResult.Status.BUFFER_OVERFLOW) {
        if (!useDest)
        {
          useDest = true;
          out = this.appInBuffer;
        }
        else
        {
          this.applicationBufferSize = this.engine.getSession().getApplicationBufferSize();
          if (this.appInBuffer.remaining() < this.applicationBufferSize)
          {
            this.appInBuffer.flip();
            ByteBuffer copy = ByteBuffer.allocate(this.appInBuffer.capacity() * 2);
            copy.put(this.appInBuffer);
            this.appInBuffer = copy;
            if (useDest) {
              out = this.appInBuffer;
            }
          }
        }
      }
    } while (status == EngineResult.Status.BUFFER_OVERFLOW);
    if (status == EngineResult.Status.BUFFER_UNDERFLOW)
    {
      // A full buffer holding only part of a record is replaced by one of the current packet size
      // plus 4096, keeping the unread bytes.
      if (this.netInBuffer.limit() == this.netInBuffer.capacity())
      {
        this.packetBufferSize = this.engine.getSession().getPacketBufferSize();
        ByteBuffer copy = ByteBuffer.allocate(this.packetBufferSize + 4096);
        copy.put(this.netInBuffer).flip();
        this.netInBuffer = copy;
      }
      return true;
    }
    // In client mode, engine CLOSED shuts the socket's input down once.
    if ((this.clientMode) && (status == EngineResult.Status.CLOSED) && (!this.inputShutdown))
    {
      this.inputShutdown = true;
      this.socket.shutdownInput();
    }
    return false;
  }
  
  /**
   * Appends socket bytes after the limit: compact().flip() moves unread bytes to the front and
   * leaves them readable. Asks for one byte when readOne is set, else for all free room. End of
   * stream adds nothing and calls engine.failIfTruncated; an interrupted read keeps the bytes it
   * transferred.
   */
  private void readNet(boolean readOne)
    throws IOException
  {
    if (this.inputStream == null) {
      this.inputStream = this.socket.getInputStream();
    }
    this.netInBuffer.compact().flip();
    try
    {
      int room = readOne ? 1 : this.netInBuffer.capacity() - this.netInBuffer.limit();
      
      int read = readRaw(this.netInBuffer.array(), this.netInBuffer.arrayOffset() + 
        this.netInBuffer.limit(), room);
      if (read == -1) {
        this.engine.failIfTruncated();
      } else {
        this.netInBuffer.limit(this.netInBuffer.limit() + read);
      }
    }
    catch (InterruptedIOException ex)
    {
      this.netInBuffer.limit(this.netInBuffer.limit() + ex.bytesTransferred);
      throw ex;
    }
  }
  
  /**
   * With the layered-socket option set, len is capped at what the stream reports available, or 1
   * when none; e.g. 100 available and len 16000 reads at most 100.
   */
  private int readRaw(byte[] buffer, int offset, int len)
    throws IOException
  {
    if (TlsConfig.isLayeredSocketUseAvailable())
    {
      int available = this.inputStream.available();
      if (available <= 0) {
        len = 1;
      } else {
        len = Math.min(available, len);
      }
    }
    return this.inputStream.read(buffer, offset, len);
  }
  
  /**
   * Returns true only on BUFFER_OVERFLOW, when nothing was consumed, so the caller flushes and
   * wraps again. CLOSED marks output done.
   */
  private boolean wrapPacket(ByteBuffer src)
    throws IOException
  {
    EngineResult result = this.engine.wrap(src, this.netOutBuffer);
    
    assert (result.getStatus() != EngineResult.Status.BUFFER_UNDERFLOW);
    synchronized (this)
    {
      notifyAll();
      if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
        notifyHandshakeCompleted();
      }
      if (result.getStatus() == EngineResult.Status.CLOSED)
      {
        assert (result.getBytesConsumed() == 0);
        this.outputDone = true;
      }
      if (result.getStatus() == EngineResult.Status.BUFFER_OVERFLOW)
      {
        assert (result.getBytesConsumed() == 0);
        return true;
      }
    }
    return false;
  }
  
  /**
   * If interrupted after a partial write, sent bytes are dropped and the rest moved to the front,
   * e.g. 1000 pending with 300 sent leaves 700 at positions 0 to 699. In client mode a fatal alert
   * shuts the socket's output once.
   */
  private void flushNetOut()
    throws IOException
  {
    if (this.netOutBuffer.position() > 0)
    {
      if (this.outputStream == null) {
        this.outputStream = this.socket.getOutputStream();
      }
      try
      {
        this.outputStream.write(this.netOutBuffer.array(), 
          this.netOutBuffer.arrayOffset(), this.netOutBuffer.position());
        this.netOutBuffer.rewind();
      }
      catch (InterruptedIOException ex)
      {
        if (ex.bytesTransferred > 0) {
          this.netOutBuffer.limit(this.netOutBuffer.position());
          this.netOutBuffer.position(ex.bytesTransferred);
          this.netOutBuffer.compact();
        }
        throw ex;
      }
    }
    if ((this.clientMode) && (this.engine.isFatalAlert()) && (!this.outputShutdown))
    {
      this.outputShutdown = true;
      this.socket.shutdownOutput();
    }
  }
  
  /**
   * Copies from the front of source, which is in write mode, as many bytes as dest can take, then
   * compacts source; e.g. 10 buffered and 4 free copies 4 and leaves 6.
   */
  private static int transferBytes(ByteBuffer source, ByteBuffer dest)
  {
    int srcPos = source.position();
    int transfered = Math.min(srcPos, dest.remaining());
    if (transfered > 0)
    {
      source.rewind();
      source.limit(transfered);
      dest.put(source);
      source.limit(srcPos);
      source.compact();
    }
    return transfered;
  }
  
  /**
   * Called with the monitor held; listeners run on a new thread over a copy of the map, so they
   * run outside this lock and do not see later registrations.
   */
  private void notifyHandshakeCompleted()
  {
    this.handshakeDone = true;
    if (!this.listeners.isEmpty())
    {
      HandshakeCompletedEvent event = new HandshakeCompletedEvent(this.connection, this.engine.getSession());
      Map copy = new HashMap(this.listeners);
      
      new HandshakeNotifier(copy, event).start();
    }
  }
}
