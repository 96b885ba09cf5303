/*
 * Builds, parses and writes a TLS ServerHello handshake message. The constructor sets version,
 * random, session ID, cipher suite and a pre-encoded extension block, and records the body length.
 * readFrom fills the same fields from the wire, and writeTo emits them in that order with a zero
 * compression byte. The static helpers make the server random bytes, lengthened when extended
 * random is enabled, and later cut the extended part back out.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

public class ServerHello
  extends ExtendableHandshakeMessage
{
  private int version;
  private byte[] cipherSuite;
  /**
   * Set by encodeExtensions without its 16-bit length prefix; while null, writeTo writes no
   * extension block.
   */
  private byte[] extensions;
  
  ServerHello() {}
  
  ServerHello(int version, byte[] sessionId, byte[] cipherSuite, List tlsExtensions, byte[] serverRandom)
  {
    this.version = version;
    this.random = ArrayCopies.cloneBytes(serverRandom);
    this.sessionId = ArrayCopies.cloneBytes(sessionId);
    this.cipherSuite = ArrayCopies.cloneBytes(cipherSuite);
    
    int extensionsLength = encodeExtensions(tlsExtensions);
    // version (2) + random (32) + session id length (1), then session id, cipher suite (2), compression (1)
    setLength(35 + this.sessionId.length + 2 + 1 + extensionsLength);
  }
  
  /**
   * Returns how many bytes the extensions add to the body: 0 for a null or empty list or when
   * nothing was written, otherwise their size plus 2 for the block's 16-bit length. Sizes are
   * summed first so one buffer of the total can be allocated; e.g. extensions of 4 and 6 bytes
   * give 12.
   */
  private int encodeExtensions(List tlsExtensions)
  {
    if ((tlsExtensions == null) || (tlsExtensions.size() <= 0)) {
      return 0;
    }
    int extensionLength = 0;
    for (Iterator i = tlsExtensions.iterator(); i.hasNext();) {
      TlsExtension extension = (TlsExtension)i.next();
      extensionLength += extension.getEncodedSize();
    }
    ByteBuffer extensionsBuffer = ByteBuffer.allocate(extensionLength);
    for (Iterator i = tlsExtensions.iterator(); i.hasNext();) {
      TlsExtension extension = (TlsExtension)i.next();
      extension.write(extensionsBuffer);
    }
    // The length actually used is the number of bytes written, not the summed estimate.
    extensionLength = extensionsBuffer.position();
    if (extensionLength == 0) {
      return 0;
    }
    extensionsBuffer.rewind();
    this.extensions = extensionsBuffer.array();
    return extensionLength + 2;
  }
  
  byte[] getCipherSuite()
  {
    return this.cipherSuite;
  }
  
  @Override
  public int getUniversalTagNumber()
  {
    return 2;
  }
  
  public int getVersion()
  {
    return this.version;
  }
  
  public void readFrom(ByteBuffer in)
  {
    readHeader(in);
    
    this.version = LengthCodec.readUint16(in);
    this.random = new byte[32];
    in.get(this.random, 0, 32);
    int sessionIdLength = in.get() & 0xFF;
    // Session IDs longer than 32 bytes are rejected with alert 47 before anything is allocated.
    if (sessionIdLength > 32) {
      throw new AlertException("Invalid session ID length in ServerHello: " + sessionIdLength, 47);
    }
    this.sessionId = new byte[sessionIdLength];
    in.get(this.sessionId, 0, sessionIdLength);
    
    this.cipherSuite = new byte[2];
    in.get(this.cipherSuite, 0, this.cipherSuite.length);
    
    // Skips the compression method byte.
    in.get();
    // Any bytes left after the fixed fields are read as the extension block.
    if (in.hasRemaining()) {
      readExtensions(in);
    }
    setConstructed(true);
  }
  
  public void writeTo(ByteBuffer out)
  {
    writeHeader(out);
    LengthCodec.writeUint16(out, this.version);
    out.put(this.random, 0, this.random.length);
    out.put((byte)this.sessionId.length);
    out.put(this.sessionId, 0, this.sessionId.length);
    out.put(this.cipherSuite, 0, this.cipherSuite.length);
    
    out.put((byte)0);
    if (this.extensions != null) {
      LengthCodec.writeBytes16(out, this.extensions);
    }
  }
  
  @Override
  public void setConstructed(boolean read)
  {
    if (Debug.verbose)
    {
      Debug.println((read ? "***READ " : "***WRITE ") + "ServerHello");
      Debug.println("ProtocolVersion: " + ProtocolVersion.nameOf(this.version));
      Debug.println("Server Random", this.random, true);
      Debug.println("Session ID", this.sessionId, true);
      Debug.println("Cipher Suite: " + 
        CipherSuite3.fromWireCode(this.cipherSuite).getName());
      if (this.extensions != null) {
        Debug.println("Extensions", this.extensions, true);
      }
    }
  }
  
  /**
   * Returns 28 random bytes, plus room for the extended random when it is both requested and
   * enabled on the server; rLength must then be at least 4 and no more than a nonzero configured
   * maximum. E.g. rLength 16 gives 44 bytes; rLength 40 gives 68, or 68 minus
   * EXTENDED_RANDOM_LENGTH with server watermarking.
   */
  public static byte[] generateRandom(SecureRandom secRand, int rLength, boolean useExtendedRandom)
  {
    int randomLengthToChange = 28;
    if ((useExtendedRandom) && (TlsConfig.isServerExtendedRandomEnabled())) {
      if ((rLength < 4) || ((0 != TlsConfig.getExtendedRandomMaxLimit()) && (rLength > TlsConfig
        .getExtendedRandomMaxLimit()))) {
        throw new AlertException("The extended random bytes not in acceptable range; a minimum of 4 bytes and a maximum of " + TlsConfig
          .getExtendedRandomMaxLimit() + " random bytes", 47);
      }
      if (rLength >= 32)
      {
        if (TlsConfig.isServerWatermark()) {
          randomLengthToChange += rLength - EXTENDED_RANDOM_LENGTH;
        } else {
          randomLengthToChange += rLength;
        }
      }
      else {
        randomLengthToChange += rLength;
      }
    }
    byte[] rand = new byte[randomLengthToChange];
    secRand.nextBytes(rand);
    return rand;
  }
  
  /**
   * Returns null unless extended random is both used and enabled on the server; otherwise takes
   * len bytes after the first 28 of rand, or, with watermarking and len of 32 or more, len minus
   * EXTENDED_RANDOM_LENGTH of them followed by PAD_SUFFIX. Fails with alert 2 when client extended
   * random is enabled but not in use.
   */
  public static byte[] extractRandom(byte[] rand, int len, boolean useExtendedRandom)
  {
    if ((TlsConfig.isClientExtendedRandomEnabled()) && (!useExtendedRandom)) {
      throw new AlertException("Extended random extension expected from the client", 2);
    }
    byte[] r = null;
    if ((useExtendedRandom) && (TlsConfig.isServerExtendedRandomEnabled()))
    {
      r = new byte[len];
      if ((len >= 32) && (TlsConfig.isServerWatermark()))
      {
        System.arraycopy(rand, 28, r, 0, len - EXTENDED_RANDOM_LENGTH);
        System.arraycopy(PAD_SUFFIX, 0, r, len - EXTENDED_RANDOM_LENGTH, EXTENDED_RANDOM_LENGTH);
      }
      else
      {
        System.arraycopy(rand, 28, r, 0, len);
      }
    }
    return r;
  }
}
