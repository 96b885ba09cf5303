/*
 * Drives one side of a TLS handshake as a state machine shared by client and server subclasses.
 * decryptRecord takes incoming records and sends change-cipher-spec bytes to
 * handleChangeCipherSpec. It splits handshake bytes into whole messages and keeps partial ones in
 * pendingInput across calls. processHandshakeMessage checks each message's type byte against
 * handshakeState, parses it and feeds it into handshakeDigest, then either hands it to an abstract
 * handler or advances the state itself. Outgoing messages go through sendHandshakeMessage and
 * sendChangeCipherSpec, so they are digested and switch cipher state through the record layer.
 * deriveKeys splits the key block into the MAC keys, write keys and IVs that those switches
 * install.
 */
package com.rsa.sslj.tls;

import com.rsa.jcp.RSAJCP;
import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HandshakeEngine implements RecordLayer
{
  // Maximum accepted size of a handshake message in bytes
  private static final int MAX_HANDSHAKE_SIZE = 100*1024;
  /**
   * Keeps the low 24 bits of the big-endian int read at a message start, which are the three
   * length bytes after the type byte; e.g. header bytes 0B 00 01 2C give 300. MAX_HANDSHAKE_SIZE
   * is compared with this length plus the header.
   */
  private static final int HANDSHAKE_LENGTH_MASK = 0xffffff;
  /**
   * One type byte plus three length bytes; the length field excludes them, so they are added back
   * before the size checks.
   */
  private static final int HANDSHAKE_HEADER_LENGTH = 4;

  /**
   * Minimum capacity of pendingInput when it is first allocated.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024*64;

  /**
   * Not a message type: it is the handshakeState value while a ChangeCipherSpec is expected, after
   * which the state becomes 20 so that Finished is accepted.
   */
  protected static final int HANDSHAKE_COMPLETE_STATE = 100;

  protected ProtocolVersion protocolVersion;
  protected int cipherSuite;
  protected CipherSuite2 securityParameters;
  protected SSLSessionImpl sessionInfo;
  protected JsafeJCE jsafeProvider;
  protected RSAJCP rsaProvider;
  protected RecordHandler recordLayer;
  protected SslConfig engineContext;

  protected boolean serverSide;
  /**
   * Holds the type byte of the next handshake message processHandshakeMessage will accept, or
   * HANDSHAKE_COMPLETE_STATE; reset sets it to 1, and a verified Finished sets it to 0 on a client
   * or 1 on a server.
   */
  protected int handshakeState;
  protected boolean reusingSession;

  /* Variables to hold handshake variables */
  protected byte[] masterSecret;
  protected byte[] clientRandomBytes;
  protected List sentMessages;
  protected List receivedMessages;
  protected boolean changeCipherReceived;

  protected byte[] sessionId;
  protected String hostName;
  protected int port;

  /* session resumption */
  protected boolean resumeFlag;

  /* Variables for key expansion */
  protected byte[] randomSeed;
  protected SecretKey clientMacKey, serverMacKey;
  protected SecretKey clientWriteKey, serverWriteKey;
  protected byte[] clientIv, serverIv;

  // All handshake bytes should a Finished message be necessary
  protected HandshakeDigest handshakeDigest;

  // Auth information
  protected X509Certificate[]   peerCertificates;
  protected String              authType;
  protected PublicKey           localPublicKey;
  protected PrivateKey          localPrivateKey;
  protected PublicKey           peerPublicKey;
  protected KeyExchange.KeyExchangeType     keyExchangeAlgorithm;

  /* Variables for client authentication and Diffie Hellman cipher suites */
  protected boolean certificateSent;
  protected boolean clientAuthRequested;
  protected boolean clientCertRequired;
  protected BigInteger dhPrime;
  protected BigInteger dhGenerator;
  protected DiffieHellmanKeys dhKeys;
  protected KeyPair ephemeralKeyPair;

  /* Variables for Elliptic Curve cipher suites */
  protected EcCurve ecCurve;

  protected boolean keyExchangeDone;
  protected boolean serverFinishedSent;
  /**
   * Unread bytes of a handshake message split across records, kept readable with position at the
   * first unread byte and limit after the last; null until a partial message is first seen.
   */
  private ByteBuffer pendingInput;

  // received handshake messages
  protected HashedHandshakeMessage serverKeyExchange;
  protected CertificateVerifyMessage certificateVerify;
  protected ServerKeyExchangeMessage keyExchange;
  protected ServerHelloDoneMessage serverHelloDone;
  protected byte[] certificateVerifyHash;
  protected SessionTicketMessage sessionTicket;
  protected CipherSuite3 signatureAlgorithm;

  /**
   * Both JCE providers are taken from the context's providers, so the context must already have
   * them configured.
   */
  HandshakeEngine(
      RecordHandler layer,
      SslConfig context,
      final String host,
      int port,
      boolean server)
  {
    recordLayer = layer;
    engineContext = context;
    jsafeProvider = engineContext.getProviders().jsafeJce;
    rsaProvider = engineContext.getProviders().rsaJcp;
    serverSide = server;
    hostName = host;
    this.port = port;
  }

  @Override
  public abstract void configureSuites(List cipherSuites, List compressionList, boolean secureRenegotiationOnlyEnabled);

  @Override
  public boolean isReady()
  {
    // Reports reusingSession, which verifyFinished clears when a handshake completes.
    return reusingSession;
  }

  @Override
  public SSLSessionImpl getConnectionState()
  {
    return sessionInfo;
  }

  @Override
  public void setVersion(int version, int id)
  {
    // A warning NO_CERTIFICATE alert is rejected for versions above ProtocolVersion.SSL_V3
    if (version == 1 && id == 41 && ProtocolVersion.SSL_V3.getCode() < cipherSuite)
    {
      throw new AlertException("Unexpected warning alert NO_CERTIFICATE", 10);
    }
  }

  /**
   * Clears per-handshake state and expects a ClientHello (state 1) next. Connection-level fields
   * such as recordLayer, engineContext, hostName, port, serverSide, pendingInput, reusingSession
   * and the client-auth flags are left as they are.
   */
  void reset()
  {
    handshakeDigest = null;
    authType = null;
    certificateVerify = null;
    protocolVersion = null;
    cipherSuite = 0;
    clientIv = null;
    serverKeyExchange = null;
    clientMacKey = null;
    masterSecret = null;
    clientWriteKey = null;
    certificateVerifyHash = null;
    dhGenerator = null;
    dhPrime = null;
    receivedMessages = null;
    sentMessages = null;
    changeCipherReceived = false;
    ephemeralKeyPair = null;
    dhKeys = null;
    handshakeState = 1;
    keyExchangeDone = false;
    serverFinishedSent = false;
    keyExchangeAlgorithm = null;
    peerCertificates = null;
    localPrivateKey = null;
    localPublicKey = null;
    randomSeed = null;
    certificateSent = false;
    peerPublicKey = null;
    sessionId = null;
    securityParameters = null;
    signatureAlgorithm = null;
    serverHelloDone = null;
    serverIv = null;
    keyExchange = null;
    serverMacKey = null;
    ecCurve = null;
    sessionTicket = null;
    clientRandomBytes = null;
    serverWriteKey = null;
    sessionInfo = null;
    resumeFlag = false;
  }

  /**
   * Handles every complete message in the record in order and keeps any trailing partial message
   * for the next call. Returns true only when a Finished message was verified, since only that
   * case of processHandshakeMessage reports a response.
   */
  public boolean decryptRecord(int type, ByteBuffer buffer)
  {
    boolean responseRequired = false;
    // check content type of message
    switch (type)
    {
      case 20:
        // A ChangeCipherSpec arriving while part of a handshake message is still buffered would
        // split that message around the cipher change, so it is rejected.
        if (pendingInput != null && pendingInput.hasRemaining())
        {
          failUnexpectedMessage(type);
        }
        // now read the CipherSpec message
        handleChangeCipherSpec(buffer);
        return false;
      case 22:
        break;
      default:
        // failUnexpectedMessage always throws, so only content type 22 reaches the message parsing
        // below.
        failUnexpectedMessage(type);
    }

    ByteBuffer inputBuffer;
    // Once bytes are pending, the new record is appended to them so that a message started in an
    // earlier record is parsed from its first byte; this drains the record buffer completely.
    if (pendingInput != null && pendingInput.hasRemaining())
    {
      bufferPendingInput(buffer);
      inputBuffer = pendingInput;
    }
    else
    {
      inputBuffer = buffer;
    }

    while (inputBuffer.remaining() >= HANDSHAKE_HEADER_LENGTH)
    {
      // Peeks at the header without moving position, so an incomplete message stays unread for
      // buffering; e.g. a 300-byte body gives msgSize 304, which passes the 102400 limit.
      int msgSize = inputBuffer.getInt(inputBuffer.position()) & HANDSHAKE_LENGTH_MASK;
      msgSize += HANDSHAKE_HEADER_LENGTH;
      if (msgSize > MAX_HANDSHAKE_SIZE)
      {
        throw new AlertException("Received handshake message is larger than the maximum size", 47);
      }
      else if (inputBuffer.remaining() < msgSize)
      {
        // We can't handle the full message yet. Just stop. bufferPendingInput() will be called later.
        break;
      }

      // The duplicate is limited to this one message so its parser can't read into the next, while
      // the shared input position is first advanced past it.
      ByteBuffer handshakeBuffer = inputBuffer.duplicate();
      int newPos = inputBuffer.position() + msgSize;
      inputBuffer.position(newPos);
      handshakeBuffer.limit(newPos);

      if (processHandshakeMessage(handshakeBuffer))
      {
        responseRequired = true;
      }
    }

    // Bytes left in the caller's record mean inputBuffer was the record itself and it ends in a
    // partial message, which is copied aside; when pendingInput was used, the record was already
    // drained into it.
    if (buffer.hasRemaining())
    {
      bufferPendingInput(buffer);
    }
    else if (responseRequired && pendingInput != null && !pendingInput.hasRemaining())
    {
      // After a Finished, an emptied pendingInput is dropped so its storage can be freed; in other
      // cases an empty one is kept for reuse.
      pendingInput = null;
    }

    return responseRequired;
  }

  /** The remaining bytes of buffer will be buffered to pendingInput. When this method finishes,
   *  pendingInput will be ready for reading since its position will be at the start of the newly
   *  buffered data and its limit will be at the end. */
  private void bufferPendingInput(ByteBuffer buffer)
  {
    // pos is where reading resumes afterward: 0 whenever the unread bytes are moved to the start
    // of a buffer, or the old position when new bytes are appended in place.
    int pos = 0;
    if (pendingInput == null)
    {
      // On first use the buffer is sized to the larger of 64 KiB and the whole record.
      pendingInput = ByteBuffer.allocate(Math.max(DEFAULT_BUFFER_SIZE, buffer.remaining()));
    }
    else if (buffer.remaining() > pendingInput.capacity() - pendingInput.remaining())
    {
      // Doubles capacity until the unread plus incoming bytes fit; e.g. capacity 65536 with 1000
      // unread bytes and a 70000-byte record grows once to 131072. The put below then copies the
      // unread bytes to the start of the new buffer.
      int capacity = pendingInput.capacity();
      do
      {
        capacity *= 2;
      }
      while (buffer.remaining() > capacity - pendingInput.remaining());
      ByteBuffer tmp = ByteBuffer.allocate(capacity);
      tmp.put(pendingInput);
      pendingInput = tmp;
    }
    else if (buffer.remaining() > pendingInput.capacity() - pendingInput.limit())
    {
      // The bytes fit in total but not after limit, so compact moves the unread bytes to index 0
      // and leaves position just after them, ready for appending.
      pendingInput.compact();
    }
    else
    {
      // Enough space remains after limit, so bytes are appended there and the read position kept;
      // e.g. position 100, limit 200 and 50 new bytes end with position 100 and limit 250.
      pos = pendingInput.position();
      pendingInput.position(pendingInput.limit());
      pendingInput.limit(pendingInput.capacity());
    }

    // In every branch position now marks where new bytes go; afterward limit closes over them and
    // position returns to pos for reading.
    pendingInput.put(buffer);
    pendingInput.limit(pendingInput.position());
    pendingInput.position(pos);
  }

  /**
   * Only accepted in HANDSHAKE_COMPLETE_STATE, and afterward handshakeState is 20, so the next
   * handshake message must be Finished. The receiving side installs the peer's keys through
   * changeWriteState. The exception is a server in a full handshake, which calls
   * sendCertificateResponse instead.
   */
  private void handleChangeCipherSpec(ByteBuffer buffer)
  {
    /********************** Validate State ****************************/
    if (handshakeState != HANDSHAKE_COMPLETE_STATE)
    {
      failUnexpectedMessage(20);
    }
    /********************** Process ***********************************/

    ChangeCipherSpecMessage cipherSpec = new ChangeCipherSpecMessage();
    cipherSpec.read(buffer);

    cipherSpec.trace(true);
    if (serverSide)
    {
      if (resumeFlag == false)
      {
        sendCertificateResponse();
      }
      else
      {
        recordLayer.changeWriteState(securityParameters, clientWriteKey, clientIv,
                clientMacKey, (sessionTicket != null));
      }
    }
    else
    {
      recordLayer.changeWriteState(securityParameters, serverWriteKey, serverIv,
              serverMacKey, (sessionTicket != null));
    }
    handshakeState = 20;
  }

  /**
   * The type byte is peeked, not consumed, because each message reader and saveHandshakeMessage
   * start from the message header. Returns true only for a verified Finished.
   */
  boolean processHandshakeMessage(ByteBuffer buffer)
  {
    if (SslDebug.packetTrace)
    {
      logRecordReceived(buffer);
    }

    boolean responseRequired = false;
    int handshakeInfoStartIndex = buffer.position();
    byte type = (byte)buffer.get(buffer.position());
    // A type that differs from handshakeState is allowed in only two cases. A server expecting
    // Certificate (11) may get ClientKeyExchange (16) when client auth isn't required, and a
    // client expecting ServerHelloDone (14) may get CertificateRequest (13). Any other mismatch
    // throws.
    if (type != handshakeState)
    {
      // The client may skip its Certificate message and go on with the ClientKeyExchange
      if (this.serverSide && (this.handshakeState == 11) &&
          (type == 16))
      {
        if (clientCertRequired)
        {
          throw new AlertException("No certificates received", 41);
        }
        else if (this.clientAuthRequested)
        {
          // Client authentication is optional here, so the handshake goes on
          if (SslDebug.handshakeTrace)
            SslDebug.log("Did not receive any client certificates");
        }
      }
      else if (!this.serverSide && (this.handshakeState == 14) &&
          (type == 13))
      {
        // do nothing.  A certificate request may arrive while the server hello done is expected.
      }
      else
      {
        failUnexpectedMessage(type);
      }
    }

    switch (type)
    {
      case 1:  // client hello message
        // Get hello info from client message
        ClientHello clientHello = new ClientHello();
        clientHello.read(buffer);
        // saveHandshakeMessage rewinds to handshakeInfoStartIndex, so the whole message, header
        // included, enters the digest however far read() advanced.
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        handleClientHello(clientHello);
        break;

      case 2:  // server hello message
        // Get hello info from server message
        ServerHelloMessage serverHello = new ServerHelloMessage();
        serverHello.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        handleServerHello(serverHello);
        break;

      case 11:  // certificate message
        CertificateMessage certMessage
            = new CertificateMessage(rsaProvider);
        certMessage.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        try
        {
          handleCertificate(certMessage);
        }
        catch (AlertException ae)
        {
          // On a server a failed client certificate is fatal only when client auth is required;
          // otherwise the error is logged, the handshake continues, and this message does not
          // assign peerPublicKey.
          if (this.serverSide)
          {
            if (clientCertRequired)     // Need to throw the exception directly
            {
              throw ae;
            }
            else // Just log the error and then continue
            {
              if (this.clientAuthRequested)
                if (SslDebug.handshakeTrace)
                  SslDebug.log("Error reading client certificates " + ae.getMessage());
            }
          }
          else
          {
            throw ae;
          }
        }
        if (serverSide)
        {
          // A server expects ClientKeyExchange next in either case.
          this.handshakeState = 16;
        }
        else
        {
          // On a client handleCertificate succeeded, so peerPublicKey is the server's leaf key; a
          // DH or EC key supplies the prime and generator or the curve for the key exchange.
          if (peerPublicKey.getAlgorithm().equals("DiffieHellman"))
          {
            DHParameterSpec dhSpec
                = ((DHPublicKey)peerPublicKey).getParams();
            dhPrime = dhSpec.getP();
            dhGenerator = dhSpec.getG();
          }
          else if (this.peerPublicKey.getAlgorithm().equals("EC"))
          {
            ecCurve = EcCurve.fromPublicKey(this.peerPublicKey);
          }
          // A server key exchange message follows only when the cipher suite requires one
          if (ServerKeyExchangeMessage.isRequired(securityParameters, peerPublicKey))
          {
            this.handshakeState = 12;
          }
          else
          {
            this.handshakeState = 14;
          }
        }
        break;

      case 12:  // server key exchange
        // The parser is chosen by keyExchangeAlgorithm, which must already be set from the
        // negotiated suite; an unset or other value raises alert 40.
        if (keyExchangeAlgorithm == KeyExchange.KeyExchangeType.RSA)
        {
          keyExchange = new RsaServerKeyExchange(jsafeProvider);
        }
        else if (keyExchangeAlgorithm == KeyExchange.KeyExchangeType.DH)
        {
          keyExchange = new DhServerKeyExchange(this.protocolVersion, jsafeProvider);
        }
        else if (keyExchangeAlgorithm == KeyExchange.KeyExchangeType.ECDH)
        {
          keyExchange = new EcdhServerKeyExchange(this.protocolVersion, jsafeProvider);
        }
        else
        {
          throw new AlertException("Unknown/unsupported key exchange algorithm",
              40);
        }

        keyExchange.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        this.handshakeState = 14;
        break;

      case 13:
        // read the certificate request
        CertificateRequestMessage request = new CertificateRequestMessage(cipherSuite);
        // This case does not change handshakeState itself.
        request.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        handleCertificateRequest(request);
        break;

      case 14:  // server hello done
        serverHelloDone = new ServerHelloDoneMessage();
        serverHelloDone.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        this.handleServerHelloDone();
        // After ServerHelloDone only the peer's ChangeCipherSpec is accepted.
        this.handshakeState = HANDSHAKE_COMPLETE_STATE;
        break;

      case 15:       // certificate verify
        certificateVerify = new CertificateVerifyMessage(this.protocolVersion);
        certificateVerify.read(buffer);

        // extract handshake digest
        certificateVerifyHash = handshakeDigest.getDigest();
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        responseRequired = false;
        this.handshakeState = HANDSHAKE_COMPLETE_STATE;
        break;
      case 16:       // client key exchange
        // On a server serverKeyExchange holds the client's key exchange message.
        if (this.keyExchangeAlgorithm == KeyExchange.KeyExchangeType.RSA)
        {
          this.serverKeyExchange = new RsaClientKeyExchange(
              jsafeProvider,
              this.cipherSuite,
              engineContext.getSecureRandom());
        }
        else if (this.keyExchangeAlgorithm == KeyExchange.KeyExchangeType.DH)
        {
          this.serverKeyExchange = new DhClientKeyExchange(jsafeProvider);
        }
        else if (this.keyExchangeAlgorithm == KeyExchange.KeyExchangeType.ECDH)
        {
          this.serverKeyExchange = new EcdhClientKeyExchange(jsafeProvider);
        }
        else
        {
          throw new AlertException(
              "Unknown/unsupported key exchange algorithm",
              40);
        }

        serverKeyExchange.read(buffer);

        saveHandshakeMessage(buffer, handshakeInfoStartIndex);

        // CertificateVerify (15) is expected only when the client's certificate key can sign, so
        // there is none without a client key, with a DH key, or with an EC key under a fixed-key
        // exchange.
        if (this.peerPublicKey == null ||
            this.peerPublicKey.getAlgorithm().equals("DiffieHellman") ||
            (("EC".equals(this.peerPublicKey.getAlgorithm()) &&
              this.securityParameters.getKeyExchange().isFixedKey())))
        {
          handshakeState = HANDSHAKE_COMPLETE_STATE;
        }
        else
        {
          handshakeState = 15;
        }
        break;

      case 20:             // finished message
        // The expected Finished value uses the digest before this message is added; the message is
        // then added so that a Finished sent in reply covers it.
        byte[] digest = handshakeDigest.getDigest();
        FinishedMessage finishMsg = new FinishedMessage(this.jsafeProvider);
        finishMsg.read(buffer);
        saveHandshakeMessage(buffer, handshakeInfoStartIndex);
        verifyFinished(finishMsg, digest);
        responseRequired = true;
        break;

      case 0: // Hello Request message
        final HelloRequestMessage helloRequest = new HelloRequestMessage();
        helloRequest.read(buffer);
        // HelloRequest is never saved into the digest, matching sendHandshakeMessage, which skips
        // type 0 on output.
        handleHelloRequest(helloRequest);
        break;
    }
    return responseRequired;
  }

  void logRecordReceived(ByteBuffer buffer)
  {
    int pos = buffer.position();
    // Copies the remaining bytes and restores position so the message can still be parsed.
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    buffer.position(pos);

    SslDebug.logBytes("Record received (" + data.length + ")", data, true);
  }

  abstract void sendCertificateResponse();

  /**
   * Creates the digest lazily on the first message after reset. Position is left back at
   * initialPosition, which sendHandshakeMessage relies on to pass the whole message to the record
   * layer.
   */
  void saveHandshakeMessage(ByteBuffer message, int initialPosition)
  {
    if (handshakeDigest == null)
    {
      handshakeDigest = new HandshakeDigest();
    }
    message.position(initialPosition);
    handshakeDigest.update(message);
    message.position(initialPosition);
  }

  abstract void handleHelloRequest(HelloRequestMessage helloRequest);

  abstract void handleClientHello(ClientHello clientHello);

  abstract void handleServerHello(ServerHelloMessage helloMessage);

  abstract void handleCertificateRequest(CertificateRequestMessage request);

  abstract void handleServerHelloDone();

  /**
   * Rejects an empty chain with alert 42, then checks it through engineContext. A client checks
   * the server's chain against the negotiated key exchange name, and a server checks the client's
   * chain against its leaf key algorithm. peerPublicKey and the session's peer certificates are
   * set only after the check passes, and sessionInfo must already exist.
   */
  void handleCertificate(CertificateMessage certMessage)
  {
    X509Certificate peerCerts[] = certMessage.getCertificates();

    if (peerCerts == null || peerCerts.length <= 0)
    {
      throw new AlertException("No certificates found for authentication",
          42);
    }

    // At this point the certificates should be validated
    try
    {
      if (this.serverSide == false)
      {
        String keyExchangeString = securityParameters.getKeyExchange().toString();
        engineContext.checkCertificates(
            peerCerts,
            keyExchangeString,
            true);
      }
      else
      {
        engineContext.checkCertificates(
            peerCerts,
            peerCerts[0].getPublicKey().getAlgorithm(),
            false);

      }
      peerPublicKey = peerCerts[0].getPublicKey();
      this.sessionInfo.setPeerCertificates(peerCerts);
    }
    catch (CertificateException ce)
    {
      throw new AlertException("Certificate not verified.",
          ce, 42);
    }
  }

  /**
   * Always throws, so callers never continue past it.
   */
  protected void failUnexpectedMessage(int messageId)
  {
    throw new AlertException("Unexpected message " + messageId,
        10);
  }

  /**
   * The message is digested before it is sent so this side's later Finished covers it, then handed
   * to the record layer as content type 22.
   */
  protected void sendHandshakeMessage(HandshakeMessage message)
  {
    ByteBuffer buffer = message.allocateBuffer();
    message.write(buffer);
    buffer.flip();
    if (message.getType() != 0) // save all handshake messages not hello request
    {
      saveHandshakeMessage(buffer, 0);
    }

    recordLayer.onData(22, buffer);
    // logRecordSent rewinds and reads the buffer to its end, so it has to run after onData has
    // taken the data.
    logRecordSent(buffer);

    message.trace(false);
  }

  protected void sendChangeCipherSpec()
  {
    ByteBuffer buffer = ByteBuffer.allocate(1);
    ChangeCipherSpecMessage ccspec = new ChangeCipherSpecMessage();
    ccspec.write(buffer);
    buffer.flip();
    recordLayer.onData(20, buffer);
    logRecordSent(buffer);
    ccspec.trace(false);
    // Sending ChangeCipherSpec installs this side's own keys through changeReadState, the
    // counterpart of handleChangeCipherSpec; both pass whether a session ticket is present.
    if (serverSide)
    {
      recordLayer.changeReadState(securityParameters, serverWriteKey, serverIv,
              serverMacKey, (sessionTicket != null));
    }
    else
    {
      recordLayer.changeReadState(securityParameters, clientWriteKey, clientIv,
              clientMacKey, (sessionTicket != null));
    }
  }

  private void logRecordSent(ByteBuffer buffer)
  {
    if (SslDebug.packetTrace)
    {
      buffer.rewind();
      byte[] data = new byte[buffer.limit()];
      buffer.get(data);
      SslDebug.logBytes("Record sent (" + data.length + ")", data, true);
    }
  }

  protected void sendFinished(byte[] digest)
  {
    // hash is the suite's hash when isTls12OrLater holds, "SHA256" for other suites on protocol
    // TLS 1.2 or later, and null otherwise; verifyFinished makes the same choice so both ends
    // compute alike.
    String hash = null;
    if (isTls12OrLater())
    {
      hash = securityParameters.getHashAlgorithm();
    }
    else if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0)
    {
      hash = "SHA256";
    }
    FinishedMessage finishMessage = new FinishedMessage(serverSide, digest,
      randomSeed, jsafeProvider, cipherSuite, hash);

    sendHandshakeMessage(finishMessage);
  }

  /**
   * Decides by the suite, not the protocol version: true for a strong suite whose MAC is at least
   * as long as SHA-256 output.
   */
  boolean isTls12OrLater()
  {
    return securityParameters.isStrong()
      && securityParameters.getMacLength() >= HashAlgorithm.SHA256.getLength();
  }

  void verifyFinished(FinishedMessage finish, byte[] digest)
  {
    // The Finished being checked was sent by the peer, so the role flag is inverted.
    boolean isServer = !serverSide;

    String hash = null;
    if (isTls12OrLater())
    {
      hash = securityParameters.getHashAlgorithm();
    }
    else if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0)
    {
      hash = "SHA256";
    }
    if (!finish.verify(isServer, digest, randomSeed,
                       cipherSuite, hash)
        )
    {
      String msg = new StringBuffer().append(
          isServer ? "Server" : "Client").append(" Finished did not verify").
          toString();
      throw new AlertException(msg,
          40);
    }

    // In a full handshake the client sends Finished first and the server answers after verifying
    // it; on resumption the server goes first and the client answers. The answering side reads its
    // digest after the peer's Finished was saved. Afterward the client expects HelloRequest (0)
    // and the server ClientHello (1).
    if (serverSide == false)
    {
      handshakeState = 0;
      if (resumeFlag)
      {
        sendChangeCipherSpec();
        byte[] hsd = handshakeDigest.getDigest();
        sendFinished(hsd);
      }
    }
    else
    {
      handshakeState = 1;
      if (resumeFlag == false)
      {
        sendChangeCipherSpec();
        byte[] hsd = handshakeDigest.getDigest();
        sendFinished(hsd);
      }
    }
    this.reusingSession = false;
    this.handshakeDigest = null;
    sessionInfo.setLastAccessedTime(System.currentTimeMillis());
    // Client sessions are cached only with a host name and a port other than -1.
    if (serverSide == false && hostName != null && port != -1)
    {
      ((SessionCache) engineContext.getClientSessionContext()).addSession(sessionInfo);
    }
    else if (serverSide)
    {
      ((SessionCache) engineContext.getServerSessionContext()).addSession(sessionInfo);
    }
  }

  /**
   * Splits the key block in a fixed order: client MAC, server MAC, client write key, server write
   * key, client IV, server IV. For example, MAC 20, key 16 and IV 16 read 104 bytes. AEAD suites
   * take no MAC bytes, and their MAC keys are left unassigned.
   */
  protected void deriveKeys()
  {
    int macLength = securityParameters.getMacLength();
    int keyMaterialLength = securityParameters.getIvLength();
    int cipherLength = securityParameters.getKeyLength();
    String hash = null;
    if (isTls12OrLater())
    {
      hash = securityParameters.getHashAlgorithm();
    }

    if (securityParameters.isAead())
    {
      macLength = 0;
    }

    byte[] keyBlock = KeyDerivation.generateKeyBlock(
        this.randomSeed,
        this.masterSecret,
        clientRandomBytes,
        macLength,
        keyMaterialLength,
        cipherLength,
        securityParameters.isExportable(),
        jsafeProvider,
        cipherSuite,
        hash);

    byte[] clientMac = new byte[macLength];
    byte[] serverMac = new byte[macLength];
    byte[] clientWB = new byte[cipherLength];
    byte[] serverWB = new byte[cipherLength];
    byte[] clientIV = new byte[keyMaterialLength];
    byte[] serverIV = new byte[keyMaterialLength];

    ByteBuffer buffer = ByteBuffer.wrap(keyBlock);

    buffer.get(clientMac);
    buffer.get(serverMac);
    buffer.get(clientWB);
    buffer.get(serverWB);
    buffer.get(clientIV);
    buffer.get(serverIV);

    if (macLength > 0)
    {
      clientMacKey = new SecretKeySpec(clientMac, "Mac");
      serverMacKey = new SecretKeySpec(serverMac, "Mac");
    }

    clientIv = clientIV;
    serverIv = serverIV;

    // Only the name before the first slash names the key, e.g. "AES/CBC/NoPadding" gives "AES";
    // with no cipher algorithm the write keys are not set.
    String encData = securityParameters.getCipherAlgorithm();
    if (encData != null)
    {
      // strip algorithm if necessary
      if (encData.indexOf('/') >= 0)
      {
        encData = encData.substring(0, encData.indexOf('/'));
      }

      // extract symmetric keys
      clientWriteKey = new SecretKeySpec(clientWB, encData);
      serverWriteKey = new SecretKeySpec(serverWB, encData);
    }

    // Empty arrays are logged in place of keys that were not created.
    if (SslDebug.keyGenTrace || SslDebug.handshakeTrace)
    {
      SslDebug.log("SESSION KEYS:");
      SslDebug.logBytes("Client Write Key",
          (clientWriteKey != null) ? clientWriteKey.getEncoded() : new byte[0], true);
      SslDebug.logBytes("Server Write Key",
          (serverWriteKey != null) ? serverWriteKey.getEncoded() : new byte[0], true);
      SslDebug.logBytes("Client MAC secret",
          (clientMacKey != null) ? clientMacKey.getEncoded() : new byte[0], true);
      SslDebug.logBytes("Server MAC secret",
          (serverMacKey != null) ? serverMacKey.getEncoded() : new byte[0], true);

      SslDebug.logBytes("Client IV", clientIv, true);
      SslDebug.logBytes("Server IV", serverIv, true);
    }
  }

}
