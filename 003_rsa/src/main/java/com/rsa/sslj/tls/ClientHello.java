/*
 * Builds, writes and parses a ClientHello handshake message (type 1). The building constructor
 * fixes the body length up front, including an extension block that buildExtensions assembles from
 * security properties, the hostname and the suite list. writeBody must then emit exactly that
 * layout. readBody parses the TLS form and readSslv2Body the SSLv2-compatible form. Both finish by
 * mapping the two-byte suite ids to CipherSuite2 values and logging the message.
 */
package com.rsa.sslj.tls;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ClientHello extends BaseHelloMessage {
  
  private static final String SERVER_NAME_PROPERTY = "com.rsa.sslj.tlsextensions.client.servernameindication";
  private static final String TRUNCATED_HMAC_PROPERTY = "com.rsa.sslj.tlsextensions.client.truncatedhmac";
  private static final String MAX_FRAGMENT_PROPERTY = "com.rsa.sslj.tlsextensions.client.maxfragmentlength.length";
  /**
   * Matches text that contains a colon or is made only of digits and dots. isHostname rejects such
   * address literals, so only names get a server name extension.
   */
  private static final Pattern HOSTNAME_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$");
  
  private byte[][] suiteIds;
  private List suites;
  private int version;
  
  private byte[] extensionBytes;
  private SuiteBMode suiteBMode;

  public ClientHello() { }

  public ClientHello(int version, SecureRandom random, byte[] sessionId,
              List suites, String hostname, SuiteBMode suiteBMode) {
    this.version = version;
    generateRandom(random);
    this.sessionId = ArrayCopies.cloneBytes(sessionId);
    this.suites = suites;
    this.suiteIds = CipherSuite2.toByteArrays(this.suites);
    this.suiteBMode = suiteBMode;

    // Counts 2 for the version, 32 for the random, 1 length byte plus the session id, 2 plus 2 per
    // suite, then 1 compression count and 1 method. An empty session id, 10 suites and no
    // extensions give 35 + 22 + 2 = 59.
    int byteSize = 2 + 32 + 1 + this.sessionId.length;
    byteSize += 2 + this.suiteIds.length * 2;
    byteSize += 1 + 1;
    byteSize += buildExtensions(hostname);
    setLength(byteSize);
  }

  private int buildExtensions(String hostname) {
    List extensions = new ArrayList();
    // Builds extensions only for versions above SSL 3.0; otherwise the size is 0 and
    // extensionBytes stays null.
    if(version > ProtocolVersion.SSL_V3.getCode()) {
      String serverName = Security.getProperty(SERVER_NAME_PROPERTY);
      // Server name indication stays on unless the property says disabled, in any letter case.
      if (serverName == null || !serverName.equalsIgnoreCase("disabled")) {
        if (isHostname(hostname)) {
          extensions.add(new ServerNameList(hostname));
        }
      }
      String truncatedHMAC = Security.getProperty(TRUNCATED_HMAC_PROPERTY);
      if ((truncatedHMAC != null) && (truncatedHMAC.equalsIgnoreCase("enabled"))) {
        extensions.add(new SessionTicketMessage());
      }

      String maxlength = Security.getProperty(MAX_FRAGMENT_PROPERTY);
      if(maxlength != null){
        // Accepts only 512, 1024, 2048 and 4096, mapped to codes 1 to 4. Any other number throws
        // IllegalArgumentException, and non-numeric text throws NumberFormatException.
        int length = Integer.parseInt(maxlength);
        int code = 0;
        switch(length){
          case 512:
            code = 1;
            break;

          case 1024:
            code = 2;
            break;

          case 2048:
            code = 3;
            break;

          case 4096:
            code = 4;
            break;

          default:
            throw new IllegalArgumentException("Illegal value for security property "+MAX_FRAGMENT_PROPERTY+" :"+maxlength);
        }
        extensions.add(new MaxFragmentExtension(code));
      }

      if (EcSupport.isAvailable() && CipherSuite2.containsStrongSuite(this.suites)) {
        extensions.add(new SignatureAlgorithmsExtension());
        extensions.add(new SuiteBModeExtension(this.suiteBMode));
      }
      if (this.version == ProtocolVersion.TLS_V1_2.getCode()) {
        extensions.add(new SignatureAlgorithmsExtension2(this.suiteBMode));
      }

      Iterator iter = extensions.iterator();
      // The first pass sums lengths so the buffer is exactly sized, and the second copies each
      // extension's bytes. extensionBytes holds the joined bytes without a length. The returned
      // size adds 2 for the 16-bit length that writeBody puts in front.
      if(iter.hasNext()){
        int size = 0;
        do {
          size += ((TlsMessage)iter.next()).getLength();
        } while (iter.hasNext());
        int totalSize = size;
        ByteBuffer buf = ByteBuffer.allocate(totalSize);
        iter = extensions.iterator();
        do{
          buf.put(((TlsMessage)iter.next()).getBytes());
        } while (iter.hasNext());
        this.extensionBytes = buf.array();
        size += 2;
        return size;
      } 
    }
    return 0;
  }

  private boolean isHostname(String hostname) {
    return !HOSTNAME_PATTERN.matcher(hostname).matches();
  }

  byte[][] getSuiteIds()
  {
    return this.suiteIds;
  }

  List getSuiteList() {
    return this.suites;
  }

  public int getHandshakeType()
  {
    return 1;
  }

  public int getVersion() {
    return this.version;
  }

  public void readBody(ByteBuffer buf) {
    readHeader(buf);
    this.version = TlsCodec.readUint16(buf);

    this.random = new byte[32];
    buf.get(this.random, 0, 32);

    byte sessionIdLength = buf.get();
    this.sessionId = new byte[sessionIdLength];
    buf.get(this.sessionId, 0, this.sessionId.length);

    int length = TlsCodec.readUint16(buf);
    // The 16-bit field counts bytes, two per suite id.
    length /= 2;
    this.suiteIds = new byte[length][2];
    for (int i = 0; i < this.suiteIds.length; i++) {
      buf.get(this.suiteIds[i], 0, 2);
    }

    // Reads the compression methods and discards them.
    length = buf.get();
    byte[] compressionMethods = new byte[length];
    buf.get(compressionMethods, 0, compressionMethods.length);

    // Trailing bytes are extensions, parsed by readKeyMap only above SSL 3.0. For SSL 3.0 they are
    // skipped.
    if (buf.hasRemaining()) {
      if (this.version > ProtocolVersion.SSL_V3.getCode()) {
        readKeyMap(buf);
      } else {
        while (buf.hasRemaining()) {
          buf.get();
        }
      }

    }

    this.suites = CipherSuite2.parseCodes(this.suiteIds);
    logMessage(true);
  }

  public void readSslv2Body(ByteBuffer buf)
  {
    // The SSLv2 header length has its top bit set, and masking with 32767 clears it, so 0x8031
    // becomes 49.
    short s = buf.getShort();
    s = (short)(s & 32767);
    setLength(s);

    byte msgType = buf.get();
    this.version = TlsCodec.readUint16(buf);

    int cipherSpecLength = TlsCodec.readUint16(buf);
    int v2SessionIdLength = TlsCodec.readUint16(buf);
    int challengeLength = TlsCodec.readUint16(buf);

    // SSLv2 cipher specs are three bytes each. The first byte is skipped and the last two kept, so
    // 30 bytes yield 10 ids.
    this.suiteIds = new byte[cipherSpecLength / 3][2];
    for (int i = 0; i < this.suiteIds.length; i++) {
      buf.get();
      buf.get(this.suiteIds[i], 0, 2);
    }

    this.sessionId = new byte[v2SessionIdLength];
    buf.get(this.sessionId, 0, v2SessionIdLength);

    this.random = new byte[32];
    // Right-aligns the challenge in the 32-byte random with zeros in front, so a 16-byte challenge
    // fills positions 16 to 31.
    int i = 32 - challengeLength;
    buf.get(this.random, i, 32 - i);

    while (buf.hasRemaining()) {
      buf.get();
    }
    this.suites = CipherSuite2.parseCodes(this.suiteIds);
    logMessage(true);
  }

  public void writeBody(ByteBuffer buf) {
    writeHeader(buf);
    TlsCodec.writeUint16(buf, this.version);

    buf.put(this.random, 0, this.random.length);

    buf.put((byte)this.sessionId.length);
    buf.put(this.sessionId, 0, this.sessionId.length);

    TlsCodec.writeUint16(buf, this.suiteIds.length * 2);
    for (int i = 0; i < this.suiteIds.length; i++) {
      buf.put(this.suiteIds[i], 0, 2);
    }

    // Writes one compression method, value 0.
    buf.put((byte)1);
    buf.put((byte)0);
    // Uses the same condition as buildExtensions, so the bytes written match the length set in the
    // constructor.
    if((this.extensionBytes != null)&&(this.version > ProtocolVersion.SSL_V3.getCode())){
      TlsCodec.writeVector16(buf, this.extensionBytes);
    }
  }

  public void logMessage(boolean isRead) {
    if (SslDebug.handshakeTrace) {
      String messageType = "ClientHello";
      SslDebug.log((isRead ? "***READ " : "***WRITE ") + messageType);
      SslDebug.log("ProtocolVersion: " + ProtocolVersion.fromCode(this.version));
      SslDebug.logBytes("Client Random", this.random, true);
      SslDebug.logBytes("Session ID", this.sessionId, true);
      SslDebug.log("Cipher Suites:");
      SslDebug.log(this.suites.toArray());
      if (this.extensionBytes != null) {
        SslDebug.logBytes("Extensions", this.extensionBytes, true);
      }
    }
  }
}
