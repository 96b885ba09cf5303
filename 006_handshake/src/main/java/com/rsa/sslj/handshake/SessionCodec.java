/*
 * Converts an SslSessionImpl to DER bytes and back, using an ASN.1 schema registered when the
 * class loads. encode gathers the version, protocol number, cipher suite, id, master secret,
 * creation time, first peer certificate, session ticket and three extensions into an array in
 * schema field order, then serializes it. decode reads the same fields back by position or context
 * tag and rebuilds a session; a provider config is needed to parse the certificate. When decoding
 * fails, the leading version is checked first, so a newer format is reported distinctly before the
 * failure is wrapped in SslRuntimeException.
 */
package com.rsa.sslj.handshake;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Codec/Utility class for converting Javax SSL session to a byte array and vice versa
 *
 */
public class SessionCodec {

  static {
    // Field order here must match the positions in encode's sessionValues array, and each [n] tag
    // is the one decode looks up with contextTag(n); fields marked NULL are always passed as null
    // by encode.
    StringBuffer buff = new StringBuffer()
            .append("SSLSession ::= SEQUENCE {")
            .append("  version                         INTEGER,")          // version
            .append("  ssl_version                     INTEGER,")          // Protocol version
            .append("  cipher                          OCTET STRING,")     // CipherSuite
            .append("  session_id                      OCTET STRING,")     // session id
            .append("  master_key                      OCTET STRING,")     // master secret
            .append("  key_arg                    [0]  IMPLICIT OCTET STRING OPTIONAL,") //NULL
            .append("  time                       [1]  INTEGER OPTIONAL,") // creationtime
            .append("  timeout                    [2]  INTEGER OPTIONAL,") //NULL
            .append("  peer_certificate           [3]  ANY OPTIONAL,") // first cert
            .append("  session_id_context         [4]  OCTET STRING OPTIONAL,") // context id
            .append("  verify_result              [5]  INTEGER OPTIONAL," ) //NULL
            .append("  tlsext_hostname            [6]  OCTET STRING OPTIONAL,")// hostname extension
            .append("  tlsext_tick_lifetime       [9]  OCTET STRING OPTIONAL,") //NULL
            .append("  tlsext_tick                [10] OCTET STRING OPTIONAL,") //NULL
            .append("  tlsext_truncated_hmac      [50] BOOLEAN OPTIONAL,") // true
            .append("  tlsext_maxfragment_length  [51] INTEGER OPTIONAL}") ;      // maxfragment extension
    // Runs during class initialization, so the schema is registered before encode or decode can
    // run.
    AsnRegistry.register(SessionSchemaRegistry.SESSION_SCHEMA, buff);
  }

  /**
   * Written as the first element of every encoding; checkVersion rejects encodings whose version
   * is greater than this.
   */
  private static final Integer SUPPORTED_VERSION = 1;
  /**
   * Used in both directions for the server name, so encode and decode agree on its bytes.
   */
  private static final String  CHARSET_NAME = "UTF-8";


  /**
   * Creates a byte array representation of this session
   *
   * @param session the session, may be null
   * @return a byte array, or null if the session is null
   */
  public static byte[] encode(SslSessionImpl session) {
    // Null maps to null, mirroring decode.
    if (session == null) {
      return null;
    }
    try {
      // The ticket fills the session_id_context slot, and decode calls getBytes on that element
      // without a null check, so a session without one is refused here.
      if (session.getSessionTicket() == null) {
        throw new IllegalArgumentException("Session object does not have context id");
      }

      //Find encodedPeerCertificate if any
      DerValue encodedPeerCertificate = null;
      // Only the first certificate of the peer chain is kept; decode restores a one-element chain.
      X509Certificate[] peerCertificates = session.peerCertificates;
      if (peerCertificates != null && peerCertificates.length > 0) {
        // The certificate DER is re-read as a SEQUENCE and tagged [3] so it lands in the
        // peer_certificate slot.
        encodedPeerCertificate = Asn1Codec.parse(DerEncoder.SEQUENCE, peerCertificates[0].getEncoded(), 0).withContext(Asn1Codec.contextTag(3));
      }

      //Find tlsServerNameExtension if any
      TlsServerNameExtension tlsServerNameExtension = (TlsServerNameExtension)session.getExtension(ExtensionType.SERVER_NAME);
      byte[] tlsServerNameBytes = null;
      // Only the first server name is stored.
      if (tlsServerNameExtension != null && tlsServerNameExtension.getServerNames().length > 0) {
        tlsServerNameBytes = tlsServerNameExtension.getServerNames()[0].getBytes(CHARSET_NAME);
      }

      //Find if truncatedHmac is present
      Boolean truncatedHmacExtension = session.getExtension(ExtensionType.TRUNCATED_HMAC) != null ? Boolean.TRUE : null;

      //Find if maxFragmentLengthExtension is present
      Integer maxFragmentLength = null;
      TlsMaxFragmentLengthExtension maxFragmentLengthExtension =
              (TlsMaxFragmentLengthExtension) session.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH);
      if (maxFragmentLengthExtension != null) {
        // Keeps only the byte at index 4 of the extension's encoding, which decode passes back to
        // the extension's int constructor.
        maxFragmentLength = (int)maxFragmentLengthExtension.getEncoded()[4];
      }

      // Entry i corresponds to schema field i; the null entries are optional fields this codec
      // never fills.
      Object[] sessionValues = new Object[]{
              SUPPORTED_VERSION,                        //1
              session.sslProtocol.num,                  //2
              session.cipherSuite.getBytes(),           //3
              session.getId(),                          //4
              session.getMasterSecret(),                //5
              null,                                     //6 key_arg
              session.getCreationTime(),                //7
              null,                                     //8 timeout
              encodedPeerCertificate,                   //9
              session.getSessionTicket(),               //10 session_id_context
              null,                                     //11 verify_result
              tlsServerNameBytes,                       //12
              null,                                     //13
              null,                                     //14
              truncatedHmacExtension,                   //15
              maxFragmentLength,                        //16 maxfragment extension
      };
      DerValue result = Asn1Codec.encodeNamed("SSLSession", sessionValues );
      return Asn1Codec.toBytes(result);
    }
    catch (Exception e) {
      // Any failure, including the missing-ticket check above, surfaces as an unchecked
      // SslRuntimeException.
      throw new SslRuntimeException(e);
    }
  }

  /**
   * Creates an SSLSession from its byte array representation.
   *
   * @param derEncoded the encoded session, may be null
   * @return an SSLSession object, or null if the input is null
   */
  public static SslSessionImpl decode(byte[] derEncoded,FipsJsseConfig provider)  {
    if (derEncoded == null) {
      return null;
    }
    try {
      DerValue derValue = Asn1Codec.decodeNamed("SSLSession", derEncoded, 0);
      // Elements 1 to 4 are read by position (ssl_version, cipher, session_id, master_key);
      // element 0, the format version, is only examined by checkVersion on failure.
      int sslVersionNum = ((DerInteger)derValue.getElement(1)).intValue();
      byte[] cipherSuiteBytes = (((DerOctetString)derValue.getElement(2))).getBytes();
      byte[] sessionId = ((DerOctetString)derValue.getElement(3)).getBytes();
      SslSessionImpl session = SslSessionImpl.createSessionWithId(sslVersionNum,CipherSuite2.fromEncoded(cipherSuiteBytes), sessionId,null,0);

      //Set the master secret
      session.setMasterSecret(((DerOctetString)derValue.getElement(4)).getBytes());

      //Set contextid(session_ticket)
      session.setSessionTicket (((DerOctetString)derValue.getOptionalElement(Asn1Codec.contextTag(4))).getBytes());

      //Set the creation time
      DerInteger creationTime = (DerInteger)derValue.getOptionalElement(Asn1Codec.contextTag(1));
      // An absent time field yields a creation time of 0.
      session.setCreationTime(creationTime != null ? creationTime.longValue(): 0);

      //Set the first peer certificate if any
      DerCertificate derCertificate = (DerCertificate)derValue.getOptionalElement(Asn1Codec.contextTag(3));
      if (derCertificate != null) {
        // Certificates are parsed with the provider held in the given config.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", provider.jsafeJce);
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derCertificate.getEncoded()));
        // Replaces the peer chain with the single stored certificate.
        session.peerCertificates = new X509Certificate[]{cert};
      }

      //Set the tls server name extension if any
      DerOctetString tlsServerNameBytes = (DerOctetString)derValue.getOptionalElement(Asn1Codec.contextTag(6));
      if (tlsServerNameBytes != null) {
        String tlsServerName = new String(tlsServerNameBytes.getBytes(), CHARSET_NAME);
        TlsServerNameExtension extension = new TlsServerNameExtension(tlsServerName);
        session.putExtension(ExtensionType.SERVER_NAME,extension);
      }

      //Set the tlsExtensionTruncatedHmac if present
      DerBoolean tlsExtensionTruncatedHmac = (DerBoolean)derValue.getOptionalElement(Asn1Codec.contextTag(50));
      // A FALSE value is treated the same as an absent field.
      if (tlsExtensionTruncatedHmac != null && tlsExtensionTruncatedHmac.booleanValue()) {
        TlsEmptyExtension extension = new TlsEmptyExtension();
        session.putExtension(ExtensionType.TRUNCATED_HMAC,extension);
      }

      //Set the maxFragmentLength extension if present
      DerInteger maxFragmentLength = (DerInteger)derValue.getOptionalElement(Asn1Codec.contextTag(51));
      if (maxFragmentLength != null) {
        TlsMaxFragmentLengthExtension extension = new TlsMaxFragmentLengthExtension(maxFragmentLength.intValue());
        session.putExtension(ExtensionType.MAX_FRAGMENT_LENGTH,extension);
      }

      return session;
    }
    catch (Exception e) {
      // Runs before wrapping so that an encoding from a newer format raises
      // UnsupportedVersionException instead; if the version is supported, the original failure is
      // wrapped. An exception thrown by checkVersion itself propagates in place of either.
      checkVersion(derEncoded);
      throw new SslRuntimeException(e);
    }
  }


  /**
   * Skips the outer SEQUENCE header and decodes only the first element as the version integer. For
   * example, a stored version of 2 exceeds SUPPORTED_VERSION and throws, while 1 returns normally.
   */
  private static void checkVersion(byte[] derEncoded) {
    ByteBuffer buffer = ByteBuffer.wrap(derEncoded);
    Asn1Codec.skipHeader(buffer);
    DerInteger derVersion = (DerInteger) Asn1Codec.decodeSchema(SessionSchema.SSL_SESSION, buffer);
    int version = derVersion.intValue();
    if (version > SUPPORTED_VERSION) {
      throw new UnsupportedVersionException(version);
    }
  }


  /**
   * Carries the version that was found, so callers can see which format was rejected.
   */
  static class UnsupportedVersionException extends RuntimeException {
    final int version;

    public UnsupportedVersionException(int version) {
      this.version = version;
    }
  }


}
