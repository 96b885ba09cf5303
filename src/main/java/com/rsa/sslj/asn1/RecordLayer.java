/*
 * Frames, encrypts and decrypts TLS records for an engine-style API and drives a ConnectionState
 * handshaker. unwrap reads one record from the network buffer, passes handshake and
 * change-cipher-spec content to the handshaker and alerts to processAlerts, and decrypts
 * application data into the caller's buffers; wrap emits one queued record per call or, once the
 * local Finished has been queued, encrypts application data. The public methods sendMessage,
 * sendAlert, setReadCipher, setWriteCipher, setProtocolVersion and post take output and key
 * changes from the handshake side: outgoing bytes collect in outboundBuffer and are cut into
 * records in outboundQueue until wrap drains them. Delegated tasks run outside the lock, and
 * activeTasks makes handshake processing wait until they finish. Client or server mode must be set
 * before the first wrap or unwrap creates the handshaker.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.sslj.asn1.EngineResult.HandshakeStatus;
import com.rsa.sslj.asn1.EngineResult.Status;

import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final class RecordLayer implements HandshakeListener {
   /**
    * Sizes in bytes: 16384 is 2^14 bytes of plaintext, 16704 adds 320 bytes of allowed expansion,
    * and 16709 adds the 5-byte header, giving the largest complete record.
    */
   public static final int MAX_PLAINTEXT_LENGTH = 16384;
   public static final int RECORD_HEADER_LENGTH = 5;
   public static final int MAX_HANDSHAKE_OVERHEAD = 320;
   public static final int DEFAULT_FRAGMENT_SIZE = 16384;
   public static final int MAX_FRAGMENT_SIZE = 16384;
   public static final int MAX_CIPHERTEXT_LENGTH = 16704;
   public static final int MAX_RECORD_LENGTH = 16704;
   public static final int MAX_PACKET_LENGTH = 16709;
   private final SslContextImpl context;
   private String peerHost;
   private int peerPort;
   private final FIPS140Mode fipsMode;
   private final SuiteBMode suiteBMode;
   private final AccessControlContext accessContext;
   private boolean modeSet;
   private boolean clientMode;
   /**
    * Set when the local Finished message is queued; application data is written only while this is
    * true and ccsPendingRead is false.
    */
   private boolean ccsPendingWrite;
   /**
    * Set when a ChangeCipherSpec is sent and cleared when the following Finished message is sent.
    */
   private boolean ccsPendingRead;
   /**
    * Stays true until a read cipher is installed; application-data records received while it is
    * true are rejected with alert 10.
    */
   private boolean plaintextMode;
   private ProtocolVersion protocolVersion;
   private boolean outboundClosed;
   private boolean fatalAlert;
   private boolean inboundClosed;
   private List enabledProtocols;
   private List enabledCipherSuites;
   private boolean sessionCreation;
   private boolean wantClientAuth;
   private boolean needClientAuth;
   private RecordDecoder readCipher;
   private RecordCipher writeCipher;
   private final LinkedList pendingTasks;
   private int activeTasks;
   private Throwable pendingError;
   private ConnectionState handshaker;
   /**
    * When present, it is used instead of constructing a client or server handshaker.
    */
   private ConnectionState injectedHandshaker;
   private int maxFragmentSize;
   private final LinkedList outboundQueue;
   /**
    * Content type of the bytes now held in outboundBuffer; a change of type flushes the buffer
    * first, so a record never mixes types.
    */
   private int outboundType;
   private final ByteBuffer outboundBuffer;
   /**
    * The record carrying the last Finished message; on a server, wrap reports FINISHED when this
    * exact buffer goes out.
    */
   private ByteBuffer lastCcsBuffer;
   /**
    * -1 when empty; otherwise holds the first byte of an alert that was split across two records.
    */
   private int pendingByte;
   /**
    * One-element arrays reused by the single-buffer wrap and unwrap; they are only touched while
    * the lock is held.
    */
   private final ByteBuffer[] singleInput;
   private final ByteBuffer[] singleOutput;

   RecordLayer(SslContextImpl context, ConnectionState handshaker) {
      this(context);
      this.injectedHandshaker = handshaker;
   }

   RecordLayer(SslContextImpl context) {
      this.peerPort = -1;
      this.readCipher = new PlainCopy();
      this.plaintextMode = true;
      this.writeCipher = new ContentCopier();
      this.pendingTasks = new LinkedList();
      this.maxFragmentSize = 16384;
      this.outboundQueue = new LinkedList();
      // Capacity stays at 16384; setMaxFragmentLength only lowers the limit.
      this.outboundBuffer = ByteBuffer.allocate(this.maxFragmentSize);
      this.pendingByte = -1;
      this.singleInput = new ByteBuffer[1];
      this.singleOutput = new ByteBuffer[1];
      this.context = context;
      this.fipsMode = context.getConfig().fipsMode;
      this.suiteBMode = context.getConfig().suiteBMode;
      // Captured at construction so delegated tasks run under the creator's access-control
      // context.
      this.accessContext = AccessController.getContext();
      this.enabledProtocols = ProtocolVersion.getSupportedProtocols(this.fipsMode, this.suiteBMode);
      this.enabledCipherSuites = CipherSuite3.getSupportedForMode(this.fipsMode, this.suiteBMode);
      this.sessionCreation = true;
      this.wantClientAuth = this.needClientAuth = false;
   }

   void setPeer(String host, int port) {
      if (this.handshaker != null) {
         throw new IllegalStateException();
      } else {
         // A null host or a port of -1 leaves the earlier peer values unchanged.
         if (host != null && port != -1) {
            this.peerHost = host;
            this.peerPort = port;
         }

      }
   }

   String getPeerHost() {
      return this.peerHost;
   }

   int getPeerPort() {
      return this.peerPort;
   }

   synchronized void processHandshake() throws SSLException {
      // True only when a handshaker already existed; a new one is configured and started inside
      // ensureHandshaker.
      if (this.ensureHandshaker()) {
         this.waitForTasks();
         // A new handshake starts only when none is in progress, which makes this call a
         // renegotiation request on a live connection.
         if (!this.handshaker.isHandshaking()) {
            this.configureHandshaker();
         }
      }

   }

   private boolean ensureHandshaker() {
      // Returns false when the handshaker is created here, because configureHandshaker has then
      // already started it.
      if (this.handshaker == null) {
         this.handshaker = this.createHandshaker();
         this.configureHandshaker();
         return false;
      } else {
         return true;
      }
   }

   synchronized void failIfTruncated() throws SSLException {
      if (!this.inboundClosed) {
         // The session is invalidated only when the negotiated version is TLS 1.0 or older.
         if (this.protocolVersion != null && this.protocolVersion.compareTo(ProtocolVersion.TLS_V1) <= 0) {
            this.invalidateSession();
         }

         // A level 2 alert makes sendAlert flush the record and close the outbound side before the
         // exception is thrown.
         this.sendAlert(2, 0);
         throw new SSLException("Inbound closed before receiving peer's close_notify: possible truncation attack?");
      }
   }

   synchronized void closeOutbound() {
      if (!this.outboundClosed) {
         this.sendAlert(1, 0);
      }

   }

   synchronized boolean isInboundClosed() {
      return this.inboundClosed;
   }

   synchronized boolean isFatalAlert() {
      return this.fatalAlert;
   }

   synchronized Runnable nextTask() {
      if (this.pendingTasks.isEmpty()) {
         return null;
      } else {
         // Counted before the task is handed out, so getEngineStatus reports NEED_TASK and
         // handshake processing waits until taskFinished runs.
         ++this.activeTasks;
         final Runnable task = (Runnable)this.pendingTasks.removeFirst();
         return new Runnable() {
            public void run() {
               try {
                  AccessController.doPrivileged(new PrivilegedAction() {
                     public Object run() {
                        task.run();
                        return null;
                     }
                  }, RecordLayer.this.accessContext);
               } catch (Throwable e) {
                  // The stored error is raised by the next wrap, and until then getEngineStatus
                  // reports NEED_WRAP.
                  RecordLayer.this.setTaskError(e);
               } finally {
                  RecordLayer.this.taskFinished();
               }

            }
         };
      }
   }

   private void waitForTasks() {
      while(true) {
         if (this.activeTasks > 0) {
            try {
               // wait releases this object's monitor, so taskFinished can run on the task thread
               // and wake this loop.
               this.wait();
               continue;
            } catch (InterruptedException e) {
               throw new RuntimeException(e);
            }
         }

         return;
      }
   }

   private synchronized void taskFinished() {
      --this.activeTasks;
      if (this.activeTasks == 0) {
         this.notifyAll();
      }

   }

   private synchronized void setTaskError(Throwable error) {
      this.pendingError = error;
   }

   synchronized boolean isSessionCreation() {
      return this.sessionCreation;
   }

   /**
    * Checked in order: no handshaker yet, a task error to report, queued tasks, then pending
    * output. With nothing pending, running tasks give NEED_TASK and an unfinished handshake gives
    * NEED_UNWRAP, unless a fatal alert or closed inbound side ends the handshake.
    */
   synchronized HandshakeStatus getEngineStatus() {
      if (this.handshaker == null) {
         return HandshakeStatus.NOT_HANDSHAKING;
      } else if (this.pendingError != null) {
         return HandshakeStatus.NEED_WRAP;
      } else if (!this.pendingTasks.isEmpty()) {
         return HandshakeStatus.NEED_TASK;
      } else if (this.outboundQueue.isEmpty() && this.outboundBuffer.position() <= 0) {
         if (!this.fatalAlert && !this.inboundClosed && (this.activeTasks > 0 || this.handshaker.isHandshaking())) {
            return this.activeTasks > 0 ? HandshakeStatus.NEED_TASK : HandshakeStatus.NEED_UNWRAP;
         } else {
            return HandshakeStatus.NOT_HANDSHAKING;
         }
      } else {
         return HandshakeStatus.NEED_WRAP;
      }
   }

   synchronized boolean isClientAuthNeeded() {
      return this.needClientAuth;
   }

   synchronized SslSession getSession() {
      SslSession session = null;
      if (this.handshaker != null) {
         // Waits for delegated tasks so the session is not read while a task may still be changing
         // it.
         this.waitForTasks();
         session = this.handshaker.getActiveSession();
      }

      if (session == null) {
         session = SslSession.NULL_SESSION;
      }

      return session;
   }

   synchronized boolean isClientMode() {
      return this.clientMode;
   }

   synchronized boolean isWantClientAuth() {
      return this.wantClientAuth;
   }

   synchronized void setSessionCreation(boolean enabled) {
      this.sessionCreation = enabled;
   }

   synchronized String[] getEnabledCipherSuites() {
      return ByteUtil.toStringArray(this.intersectSuites());
   }

   private synchronized List intersectSuites() {
      ArrayList suites = new ArrayList(this.enabledCipherSuites);
      // In server mode only suites present in the context's server list remain; in client mode or
      // before the mode is set, the list is not cut this way.
      if (this.modeSet && !this.clientMode) {
         suites.retainAll(this.context.getServerSuites());
      }

      // Every mode keeps only suites belonging to an enabled protocol.
      suites.retainAll(CipherSuite3.expandGroups(this.enabledProtocols));
      return suites;
   }

   synchronized String[] getSupportedCipherSuites() {
      return ByteUtil.toStringArray(CipherSuite3.getCandidates(this.fipsMode, this.suiteBMode));
   }

   synchronized String[] getEnabledProtocols() {
      return ByteUtil.toStringArray(this.enabledProtocols);
   }

   synchronized void setEnabledCipherSuites(String[] names) {
      if (names == null) {
         throw new IllegalArgumentException("Cipher suite names cannot be null");
      } else {
         this.enabledCipherSuites = CipherSuite3.fromNames(names);
         CipherSuite3.validateSuiteB(this.suiteBMode, this.enabledCipherSuites);
         // Only suites in the context's client list are kept, whatever the mode.
         this.enabledCipherSuites.retainAll(this.context.getClientSuites());
      }
   }

   synchronized void setEnabledSuiteList(List suites) {
      this.enabledCipherSuites = new ArrayList(suites);
   }

   synchronized String[] getSupportedProtocols() {
      return ByteUtil.toStringArray(ProtocolVersion.getSupportedProtocols(this.fipsMode, this.suiteBMode));
   }

   synchronized void setEnabledProtocols(String[] names) {
      this.enabledProtocols = ProtocolVersion.resolveEnabled(names, this.fipsMode, this.suiteBMode);
      // Sorting puts the enabled protocols in the natural order of ProtocolVersion.
      Collections.sort(this.enabledProtocols);
   }

   synchronized void setEnabledProtocolList(List protocols) {
      this.enabledProtocols = new ArrayList(protocols);
   }

   synchronized void setWantClientAuth(boolean want) {
      // Want and need are exclusive: setting either one clears the other.
      this.wantClientAuth = want;
      this.needClientAuth = false;
   }

   synchronized void setNeedClientAuth(boolean need) {
      this.needClientAuth = need;
      this.wantClientAuth = false;
   }

   synchronized void setClientMode(boolean client) {
      // Mode is fixed once the first wrap or unwrap has created the handshaker.
      if (this.handshaker != null) {
         throw new IllegalArgumentException("Cannot change mode after SSL traffic has started");
      } else {
         this.clientMode = client;
         this.modeSet = true;
      }
   }

   synchronized EngineResult unwrap(ByteBuffer source, ByteBuffer destination) throws SSLException {
      this.singleInput[0] = destination;
      return this.unwrap(source, this.singleInput, 0, 1);
   }

   synchronized EngineResult unwrap(ByteBuffer source, ByteBuffer[] destinations, int offset, int length) throws SSLException {
      this.ensureHandshaker();
      if (this.inboundClosed) {
         return new EngineResult(Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING, 0, 0);
      } else if (BufferUtils.remainingCount(destinations, offset, length) < 16704L) {
         return new EngineResult(Status.BUFFER_OVERFLOW, this.getEngineStatus(), 0, 0);
      } else {
         int savedLimit = source.limit();

         EngineResult result;
         try {
            boolean incomplete = true;
            int recordLength = 0;
            boolean sslv2Hello = false;
            // With fewer than 5 bytes, incomplete stays true and the call reports
            // BUFFER_UNDERFLOW.
            if (source.remaining() >= 5) {
               sslv2Hello = false;
               // A set high bit on a server marks an SSLv2-format header with a 15-bit length
               if (!this.clientMode && (source.get(source.position()) & 255) >= 128) {
                  // Example: header bytes 0x80 0x2E give a length of 46, so the whole SSLv2
                  // message needs 48 bytes.
                  recordLength = source.getShort(source.position()) & 32767;
                  sslv2Hello = true;
                  incomplete = source.remaining() < recordLength + 2;
               } else {
                  // Example: header 16 03 01 00 40 gives a fragment length of 64, so the whole
                  // record needs 69 bytes.
                  recordLength = source.getShort(source.position() + 3) & '\uffff';
                  sslv2Hello = false;
                  incomplete = source.remaining() < recordLength + 5;
               }

               // Fragments longer than 16704 bytes are refused with alert 22.
               if (recordLength > 16704) {
                  throw new AlertException("Ciphertext is too large in received TLS record", 22);
               }
            }

            ByteBuffer plaintext;
            if (incomplete) {
               result = new EngineResult(Status.BUFFER_UNDERFLOW, this.getEngineStatus(), 0, 0);
               return result;
            } else if (sslv2Hello && !this.clientMode) {
               // While tasks run, nothing is consumed, so the caller runs the tasks and retries
               // the same bytes.
               if (this.activeTasks > 0) {
                  result = new EngineResult(Status.OK, HandshakeStatus.NEED_TASK, 0, 0);
                  return result;
               } else {
                  plaintext = ByteBuffer.allocate(16704);
                  this.readCipher.decrypt(22, source, plaintext);
                  plaintext.flip();
                  this.handshaker.processV2ClientHello(plaintext);
                  result = new EngineResult(Status.OK, this.getEngineStatus(), recordLength + 2, 0);
                  return result;
               }
            } else {
               int contentType = source.get() & 255;
               int version = source.getShort() & '\uffff';
               int fragmentLength = source.getShort() & '\uffff';
               int recordEnd = source.position() + fragmentLength;
               // The limit confines decryption to this record; the finally block restores the
               // caller's limit on every path.
               source.limit(recordEnd);
               if (this.protocolVersion == null) {
                  // Before a version is negotiated, any record whose major version byte is 3 is
                  // accepted; afterwards the version must match exactly, else alert 70.
                  if ((version & '\uff00') != 768) {
                     throw new AlertException("Received record has incorrect protocol major version", 70);
                  }
               } else if (version != this.protocolVersion.getCode()) {
                  throw new AlertException("Received record has incorrect protocol version", 70);
               }

               int bytesProduced = 0;
               Status status = Status.OK;
               HandshakeStatus handshakeStatus = null;
               // Type 23 is application data, decrypted straight into the caller's buffers.
               if (contentType == 23) {
                  if (this.plaintextMode) {
                     throw new AlertException("Unrecognized SSL message, plaintext connection?", 10);
                  }

                  if (Debug.packet) {
                     Debug.println("***READ Application Data");
                  }

                  bytesProduced = this.readCipher.decryptBuffers(contentType, source, destinations, offset, length);
               } else {
                  // Only ChangeCipherSpec (20), alert (21) and handshake (22) remain; anything
                  // else gets alert 10.
                  if (contentType != 21 && contentType != 20 && contentType != 22) {
                     throw new AlertException("Received record has unsupported content type", 10);
                  }

                  if (this.activeTasks > 0) {
                     // Moves back to the start of the 5-byte header so the same record is read
                     // again on the next call.
                     source.position(recordEnd - fragmentLength - 5);
                     result = new EngineResult(Status.OK, HandshakeStatus.NEED_TASK, 0, 0);
                     return result;
                  }

                  plaintext = ByteBuffer.allocate(16704);
                  this.readCipher.decrypt(contentType, source, plaintext);
                  plaintext.flip();
                  if (contentType == 21) {
                     if (this.processAlerts(plaintext)) {
                        status = Status.CLOSED;
                     }
                  } else {
                     boolean finished = this.handshaker.processRecord(contentType, plaintext);

                     assert plaintext.position() == plaintext.limit();

                     // Only a client reports FINISHED here; a server reports it from wrap when its
                     // Finished record goes out.
                     if (finished && this.clientMode) {
                        handshakeStatus = HandshakeStatus.FINISHED;
                     }
                  }
               }

               if (handshakeStatus == null) {
                  handshakeStatus = this.getEngineStatus();
               }

               // Moving to the record end skips any bytes the decryptor left unread.
               source.position(recordEnd);
               result = new EngineResult(status, handshakeStatus, fragmentLength + 5, bytesProduced);
               return result;
            }
         } catch (SSLException e) {
            throw e;
         } catch (Throwable e) {
            // handleFailure always throws, so null is never actually returned.
            this.handleFailure(e);
            result = null;
            return result;
         } finally {
            source.limit(savedLimit);
         }
      }
   }

   private boolean processAlerts(ByteBuffer data) throws SSLException {
      ByteBuffer alerts = data;
      // An odd byte left from the previous record starts the next alert
      if (this.pendingByte != -1) {
         alerts = ByteBuffer.allocate(data.remaining() + 1);
         alerts.put((byte)this.pendingByte);
         this.pendingByte = -1;
         alerts.put(data);
         alerts.flip();
      }

      // Alerts come in two-byte pairs of level and description.
      while(alerts.remaining() >= 2) {
         int level = alerts.get() & 255;
         int description = alerts.get() & 255;
         if (Debug.packet) {
            Debug.println("***READ Alert " + (level == 2 ? "Fatal" : "Warning") + ", " + AlertText.textFor(description));
         }

         this.handshaker.handleAlert(level, description);
         // Only warning alerts with description 0, 41 or 100 are tolerated; any other alert
         // invalidates the session and throws.
         if (level != 1 || description != 0 && description != 41 && description != 100) {
            this.invalidateSession();
            if (level == 2) {
               // A fatal alert closes both directions, and setting fatalAlert makes every later
               // wrap return CLOSED.
               this.inboundClosed = this.fatalAlert = this.outboundClosed = true;
            } else {
               // A warning that is not tolerated is answered with a level 2 alert, which also
               // closes the outbound side.
               this.sendAlert(2, 0);
            }

            throw new SSLException((level == 2 ? "Fatal" : "Warning") + " Alert received: " + AlertText.textFor(description));
         }

         // Description 0 closes the inbound side, drops any later alert bytes and replies through
         // closeOutbound unless output is already closed.
         if (description == 0) {
            alerts.position(alerts.limit());
            this.inboundClosed = true;
            this.closeOutbound();
            return true;
         }
      }

      // A leftover single byte is saved and joined to the front of the next alert record.
      if (alerts.hasRemaining()) {
         this.pendingByte = alerts.get() & 255;
      }

      return false;
   }

   synchronized EngineResult wrap(ByteBuffer source, ByteBuffer destination) throws SSLException {
      this.singleOutput[0] = source;
      return this.wrap(this.singleOutput, 0, 1, destination);
   }

   synchronized EngineResult wrap(ByteBuffer[] sources, int offset, int length, ByteBuffer destination) throws SSLException {
      this.ensureHandshaker();
      if (this.fatalAlert) {
         return new EngineResult(Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING, 0, 0);
      } else if (destination.remaining() < 16709) {
         return new EngineResult(Status.BUFFER_OVERFLOW, this.getEngineStatus(), 0, 0);
      } else {
         // Raised outside the try block, so the error from a delegated task reaches the caller
         // directly after the fatal alert is queued.
         if (this.pendingError != null) {
            Throwable error = this.pendingError;
            this.pendingError = null;
            this.handleFailure(error);
         }

         try {
            Status status = Status.OK;
            HandshakeStatus handshakeStatus = null;
            int bytesConsumed = 0;
            int bytesProduced = 0;
            // A partly filled buffer is flushed only when the queue is empty, so it goes out after
            // the full records queued ahead of it.
            if (this.outboundQueue.isEmpty() && this.outboundBuffer.position() > 0) {
               this.flushOutboundBuffer();
            }

            // Exactly one queued record is copied per call; queued records take priority over
            // application data.
            if (!this.outboundQueue.isEmpty()) {
               ByteBuffer record = (ByteBuffer)this.outboundQueue.removeFirst();
               bytesProduced = record.remaining();
               destination.put(record);
               // Once the record that closed output has gone and the queue is empty, fatalAlert is
               // set so later wraps return CLOSED at once.
               if (this.outboundClosed && this.outboundQueue.isEmpty()) {
                  this.fatalAlert = true;
                  status = Status.CLOSED;
                  handshakeStatus = HandshakeStatus.NOT_HANDSHAKING;
               }

               if (record == this.lastCcsBuffer) {
                  this.lastCcsBuffer = null;
                  if (!this.clientMode) {
                     handshakeStatus = HandshakeStatus.FINISHED;
                  }
               }
            } else if (this.ccsPendingWrite && !this.ccsPendingRead) {
               long available = BufferUtils.remainingCount(sources, offset, length);
               if (available > 0L) {
                  int start = destination.position();
                  // The length field is written as 0 and filled in once the cipher has produced
                  // the fragment.
                  destination.put((byte)23).putShort((short)this.protocolVersion.getCode()).putShort((short)0);
                  if (Debug.packet) {
                     Debug.println("***WRITE Application Data");
                  }

                  // Offset start + 3 is the length field of the header written above; the cipher's
                  // return value becomes the fragment length.
                  destination.putShort(start + 3, (short)this.writeCipher.processBuffers(23, sources, offset, length, destination));
                  bytesConsumed = (int)(available - BufferUtils.remainingCount(sources, offset, length));
                  bytesProduced = destination.position() - start;
               }
            }

            if (handshakeStatus == null) {
               handshakeStatus = this.getEngineStatus();
            }

            return new EngineResult(status, handshakeStatus, bytesConsumed, bytesProduced);
         } catch (Throwable e) {
            this.handleFailure(e);
            return null;
         }
      }
   }

   private ConnectionState createHandshaker() {
      // Mode must be chosen with setClientMode first.
      if (!this.modeSet) {
         throw new IllegalStateException("Client/Server mode not yet set.");
      } else {
         SslHandshake created;
         if (this.injectedHandshaker != null) {
            try {
               // Looks up a class by name and sets its public boolean field clientMode on the
               // injected handshaker so it matches this layer's mode; any reflection failure
               // becomes a RuntimeException.
               Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker").getField("clientMode").setBoolean(this.injectedHandshaker, this.clientMode);
               return this.injectedHandshaker;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         } else {
            if (this.clientMode) {
               created = new ClientHandshaker(this, this.context, this.peerHost, this.peerPort);
            } else {
               created = new ServerHandshake(this, this.context, this.peerHost, this.peerPort);
            }

            return created;
         }
      }
   }

   private void configureHandshaker() {
      // Client authentication flags are given only to a server handshaker.
      if (!this.clientMode) {
         this.handshaker.setAuthFlags(this.wantClientAuth, this.needClientAuth);
      }

      // The narrowed list is stored back, so later reads see only the suites actually offered.
      this.enabledCipherSuites = this.intersectSuites();
      this.handshaker.startHandshake(this.enabledProtocols, this.enabledCipherSuites, this.sessionCreation);
   }

   private void flushOutboundBuffer() {
      if (this.outboundBuffer.position() > 0) {
         ByteBuffer record = this.allocateRecordBuffer();
         record.put((byte)this.outboundType);
         // Before a version has been negotiated, records carry the TLS 1.0 version code.
         record.putShort((short)(this.protocolVersion == null ? ProtocolVersion.TLS_V1.getCode() : this.protocolVersion.getCode()));
         record.putShort((short)0);
         this.outboundBuffer.flip();
         this.writeCipher.process(this.outboundType, this.outboundBuffer, record);
         // Restores the limit that flip changed and moves to position 0, ready to collect the next
         // fragment.
         this.outboundBuffer.limit(this.maxFragmentSize);
         this.outboundBuffer.rewind();
         // The length is the bytes written after the 5-byte header: a record buffer at position 69
         // gets length 64.
         record.putShort(3, (short)(record.position() - 5));
         record.flip();
         this.outboundQueue.addLast(record);
      }

   }

   private ByteBuffer allocateRecordBuffer() {
      return ByteBuffer.allocate(16709);
   }

   private void bufferOutbound(int contentType, ByteBuffer data) {
      if (contentType != this.outboundType) {
         this.flushOutboundBuffer();
      }

      this.outboundType = contentType;
      int savedLimit = data.limit();

      while(true) {
         while(data.hasRemaining()) {
            // Data larger than the space left is copied in slices; with a 16384-byte fragment and
            // an empty buffer, 20000 bytes queue one full record and leave 3616 bytes buffered.
            if (data.remaining() > this.outboundBuffer.remaining()) {
               data.limit(data.position() + this.outboundBuffer.remaining());
            }

            this.outboundBuffer.put(data);
            data.limit(savedLimit);
            if (!this.outboundBuffer.hasRemaining()) {
               this.flushOutboundBuffer();
            }
         }

         return;
      }
   }

   private void handleFailure(Throwable failure) throws SSLException {
      int alert = 0;
      // Needs a handshaker, which every caller of this method has already created through
      // ensureHandshaker.
      this.invalidateSession();
      if (failure instanceof Error) {
         // Errors are rethrown unchanged after alert 80; every other failure is wrapped in an
         // SSLException that keeps the original as its cause.
         this.sendAlert(2, 80);
         throw (Error)failure;
      } else {
         if (failure instanceof AlertException) {
            AlertException alertException = (AlertException)failure;
            // An AlertException supplies its own alert description; any other exception gets 80.
            alert = alertException.getAlert();
         } else {
            alert = 80;
         }

         this.sendAlert(2, alert);
         SSLException wrapped = new SSLException(failure.getMessage());
         wrapped.initCause(failure);
         throw wrapped;
      }
   }

   private void invalidateSession() {
      SSLSession session = this.handshaker.getActiveSession();
      if (session != null) {
         session.invalidate();
      }

   }

   public synchronized void setReadCipher(CipherSuite3 suite, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag) {
      try {
         JsafeJCE provider = this.context.getConfig().jsafeJce;
         String cipherName = suite.getCipherName();
         // With no cipher name the suite has no bulk encryption, so only MAC handling is
         // installed.
         if (cipherName == null) {
            this.readCipher = new CipherDecryptor(this.protocolVersion, suite, macKey, macFlag, provider);
         } else {
            Cipher cipher = Cipher.getInstance(cipherName, provider);
            if (Debug.verbose) {
               Debug.println("***Created and initialized decryption cipher");
               Debug.println("CipherAlg: " + cipherName);
            }

            // These suites take the IV and no MAC key; otherwise a positive block size picks the
            // block-cipher state and anything else the stream state.
            if (suite.requiresTls12()) {
               this.readCipher = new RecordDecryptor(this.protocolVersion, cipher, cipherKey, iv);
            } else if (cipher.getBlockSize() > 0) {
               this.readCipher = new BlockCipherState(this.protocolVersion, suite, cipher, cipherKey, iv, macKey, macFlag, provider);
            } else {
               this.readCipher = new StreamCipherState(this.protocolVersion, suite, cipher, cipherKey, macKey, macFlag, provider);
            }
         }

         // Installing any read cipher allows application-data records to be received.
         this.plaintextMode = false;

      } catch (GeneralSecurityException e) {
         throw new CodecException(e);
      }
   }

   public synchronized void setWriteCipher(CipherSuite3 suite, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag) {
      // Buffered bytes are flushed first so they are processed by the write cipher that was in
      // force when they were sent.
      this.flushOutboundBuffer();

      try {
         JsafeJCE provider = this.context.getConfig().jsafeJce;
         String cipherName = suite.getCipherName();
         if (cipherName == null) {
            this.writeCipher = new NullEncryptState(this.protocolVersion, suite, macKey, macFlag, provider);
         } else {
            Cipher cipher = Cipher.getInstance(cipherName, provider);
            if (Debug.verbose) {
               Debug.println("***Created and initialized encryption cipher");
               Debug.println("CipherAlg: " + suite.getCipherName());
            }

            if (suite.requiresTls12()) {
               this.writeCipher = new RecordEncryptor3(this.protocolVersion, cipher, cipherKey, iv);
            } else if (cipher.getBlockSize() > 0 && this.protocolVersion.compareTo(ProtocolVersion.TLS_V1) <= 0 && SplitRecordEncryptor.isEnabled()) {
               this.writeCipher = new SplitRecordEncryptor(this.protocolVersion, suite, cipher, cipherKey, iv, macKey, macFlag, provider, this.context.getSecureRandom());
            } else if (cipher.getBlockSize() > 0) {
               this.writeCipher = new RecordEncryptor(this.protocolVersion, suite, cipher, cipherKey, iv, macKey, macFlag, provider, this.context.getSecureRandom());
            } else {
               this.writeCipher = new RecordCipher2(this.protocolVersion, suite, cipher, cipherKey, macKey, macFlag, provider);
            }
         }
      } catch (GeneralSecurityException e) {
         throw new CodecException(e);
      }

      // The new cipher inherits the current fragment size limit.
      this.writeCipher.setMaxFragmentSize(this.maxFragmentSize);
   }

   public boolean isRenegotiationAllowed() {
      return true;
   }

   public synchronized void setProtocolVersion(ProtocolVersion version) {
      // Flushing first frames buffered bytes with the version that was current when they were
      // sent.
      this.flushOutboundBuffer();
      // Once set, the version object cannot change; a different one triggers alert 40.
      if (this.protocolVersion != null && version != this.protocolVersion) {
         throw new AlertException("Peer attempted to renegotiate protocol version. (current=" + this.protocolVersion + ", proposed=" + version + ")", 40);
      } else {
         this.protocolVersion = version;
      }
   }

   public synchronized void setMaxFragmentLength(int size) {
      // Accepts 1 to 16384; a buffer already holding more than the new size is flushed before the
      // limit drops.
      if (size >= 1 && size <= 16384) {
         if (this.outboundBuffer.position() > size) {
            this.flushOutboundBuffer();
         }

         this.maxFragmentSize = size;
         this.outboundBuffer.limit(size);
         this.writeCipher.setMaxFragmentSize(size);
      } else {
         throw new IllegalArgumentException();
      }
   }

   public synchronized void sendMessage(int contentType, ByteBuffer message) {
      if (!this.outboundClosed) {
         // The handshake side may send only handshake (22) and ChangeCipherSpec (20) content;
         // anything else gets alert 80.
         if (contentType != 22 && contentType != 20) {
            throw new AlertException("Handshaker attempted to send message with unexpected content type: " + contentType, 80);
         } else {
            boolean finished = false;
            if (contentType == 20) {
               this.ccsPendingRead = true;
            } else if (message.get(message.position()) == 20) {
               this.ccsPendingRead = false;
               this.ccsPendingWrite = true;
               finished = true;
            }

            this.bufferOutbound(contentType, message);
            // Flushing here makes the Finished message end its own record, so that record can be
            // remembered in lastCcsBuffer.
            if (finished) {
               this.flushOutboundBuffer();
               this.lastCcsBuffer = (ByteBuffer)this.outboundQueue.getLast();
            }

         }
      }
   }

   public synchronized void sendAlert(int level, int description) {
      if (Debug.packet) {
         Debug.println("***SEND Alert " + (level == 2 ? "Fatal" : "Warning") + ", " + AlertText.textFor(description));
      }

      // Once output is closed, further alerts are logged but not sent.
      if (!this.outboundClosed) {
         ByteBuffer alert = ByteBuffer.allocate(2);
         alert.put((byte)level);
         alert.put((byte)description);
         alert.rewind();
         this.bufferOutbound(21, alert);
         // A fatal alert or description 0 is flushed at once and closes the outbound side.
         if (level == 2 || description == 0) {
            this.flushOutboundBuffer();
            this.outboundClosed = true;
         }

      }
   }

   public synchronized void post(Runnable task) {
      // Null tasks are ignored.
      if (task != null) {
         this.pendingTasks.addLast(task);
      }

   }
}
