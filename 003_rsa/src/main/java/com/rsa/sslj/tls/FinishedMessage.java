/*
 * Builds, writes, reads and checks the handshake Finished message, whose body is verify data
 * derived from the handshake transcript and the master secret. The sending side uses the computing
 * constructor and then write. The receiving side uses the provider-only constructor, then read,
 * then verify with its own copy of the transcript and secret, so computeVerifyData recomputes the
 * expected bytes for comparison. TLS 1.0 and later derive the bytes with the PRF; older versions
 * use nested MD5 and SHA-1 digests in HandshakeDigest.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FinishedMessage extends HandshakeMessage {
  private static final int VERIFY_DATA_LENGTH = 12;
  private byte[] verifyData;
  private JsafeJCE jce;

  FinishedMessage(JsafeJCE provider) {
    this.jce = provider;
  }

  /**
   * Verify data is computed before the body length is set, so the header length always matches the
   * bytes that write emits.
   */
  FinishedMessage(boolean isServer, byte[] handshakeData, byte[] masterSecret, JsafeJCE provider, int version, String debugString) {
    this.jce = provider;
    HandshakeDigest digest = new HandshakeDigest(this.jce, debugString);
    digest.update(handshakeData);
    this.verifyData = computeVerifyData(isServer, digest, masterSecret, this.jce, version, debugString);
    this.setBodyLength(this.verifyData.length);
  }

  public int getMessageType() {
    return 20;
  }

  public void read(ByteBuffer buffer) {
    this.readHeader(buffer);
    // The array is sized from the body length in the header, so the peer's length decides how many
    // bytes are copied; buffer.get throws BufferUnderflowException if fewer remain.
    this.verifyData = new byte[this.getBodyLength()];
    buffer.get(this.verifyData, 0, this.verifyData.length);
    this.logFinished(true);
  }

  public void write(ByteBuffer buffer) {
    this.writeHeader(buffer);
    buffer.put(this.verifyData, 0, this.verifyData.length);
  }

  byte[] getVerifyData() {
    return this.verifyData;
  }

  /**
   * Builds its own digest from handshakeData, so the result depends only on the arguments and the
   * stored verifyData; isServer selects the label of the side that produced the message.
   */
  public boolean verify(boolean isServer, byte[] handshakeData, byte[] masterSecret, int version, String debugString) {
    HandshakeDigest digest = new HandshakeDigest(this.jce, debugString);
    digest.update(handshakeData);
    byte[] expected = computeVerifyData(isServer, digest, masterSecret, this.jce, version, debugString);
    return Arrays.equals(expected, this.verifyData);
  }

  private static byte[] computeVerifyData(boolean isServer, HandshakeDigest digest, byte[] masterSecret, JsafeJCE provider, int
          version, String debugString) {
    byte[] sslSender;
    byte[] tlsLabel;
    if (isServer) {
      tlsLabel = "server finished".getBytes();
      sslSender = new byte[]{83, 82, 86, 82};
    } else {
      tlsLabel = "client finished".getBytes();
      sslSender = new byte[]{67, 76, 78, 84};
    }

    // Versions at or above the TLS 1.0 code take the PRF path and ask for 12 output bytes under
    // the side's label; lower codes use the older construction below.
    if (version >= ProtocolVersion.TLS_V1_0.getCode()) {
      return TlsPrf.prf(masterSecret, tlsLabel, digest.digestHandshake(), 12, provider, version, debugString);
    } else {
      // Appends the sender bytes, the master secret and the inner pads, and finishes both inner
      // hashes. It then feeds the secret, the outer pads and the inner results, so digestHandshake
      // returns the outer hashes.
      digest.update(sslSender);
      digest.update(masterSecret);
      digest.updateMd5(HandshakeDigest.IPAD_48);
      digest.updateSha1(HandshakeDigest.IPAD_40);
      byte[] macMd5Inner = digest.md5Final();
      byte[] macSha1Inner = digest.sha1Final();
      digest.update(masterSecret);
      digest.updateMd5(HandshakeDigest.OPAD_48);
      digest.updateSha1(HandshakeDigest.OPAD_40);
      digest.updateMd5(macMd5Inner);
      digest.updateSha1(macSha1Inner);
      return digest.digestHandshake();
    }
  }

  public void logFinished(boolean isRead) {
    if (SslDebug.handshakeTrace) {
      SslDebug.log(new StringBuffer().append(isRead ? "***READ " : "***WRITE ").append("Finished").toString());
      SslDebug.logBytes("Verify Data", this.verifyData, true);
    }

  }
}
