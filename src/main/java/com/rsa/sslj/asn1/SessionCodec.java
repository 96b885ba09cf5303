package com.rsa.sslj.asn1;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Codec for serialized TLS sessions.
 */
public class SessionCodec {

  /**
   * Written as the first field of every record; checkSessionVersion compares stored data against
   * it.
   */
  private static final Integer VERSION = 0x01;
  
  private static final String CHARSET = "UTF-8";

  static {
    // register the SSLSession type
    StringBuffer ssls_desc = new StringBuffer() 
            .append("SSLSession ::= SEQUENCE {")
            .append("  version                         INTEGER,")
            .append("  ssl_version                     INTEGER,")
            .append("  cipher                          OCTET STRING,")
            .append("  session_id                      OCTET STRING,")
            .append("  master_key                      OCTET STRING,")
            .append("  key_arg                    [0]  IMPLICIT OCTET STRING OPTIONAL,")
            .append("  time                       [1]  INTEGER OPTIONAL,")
            .append("  timeout                    [2]  INTEGER OPTIONAL,")
            .append("  peer_certificate           [3]  ANY OPTIONAL,")
            .append("  session_id_context         [4]  OCTET STRING OPTIONAL,")
            .append("  verify_result              [5]  INTEGER OPTIONAL,")
            .append("  tlsext_hostname            [6]  OCTET STRING OPTIONAL,")
            .append("  tlsext_tick_lifetime       [9]  OCTET STRING OPTIONAL,")
            .append("  tlsext_tick                [10] OCTET STRING OPTIONAL,")
            .append("  tlsext_truncated_hmac      [50] BOOLEAN OPTIONAL,")
            .append("  tlsext_maxfragment_length  [51] INTEGER OPTIONAL}");
    // Registered once, when the class loads, before any encoding or parsing. The field order must
    // match the value array in serialize().
    TypeDefinitionParser.parse(TypeRegistry.DEFAULT, ssls_desc);
  }

  /**
   * Serialize a {@link SslSession} object into a byte array.
   * 
   * @param sess session object to be serialized
   * 
   * @return the serialized {@link SslSession} object as a byte array.
   */
  public static byte[] serialize(SslSession sess) {
    if (sess == null)
      return null;
    try {
      // A context id is required because loading a session compares it with the cache's own id.
      if (sess.getContextId() == null)
        throw new IllegalArgumentException("Session object does not have context id");

      X509Certificate[] peerCerts = sess.peerCertificates;
      Asn1Value peerCert = null;
      // Only the first peer certificate is stored, tagged [3] to match the schema. A session read
      // back has a one-element chain.
      if (peerCerts != null && peerCerts.length > 0)
        peerCert =
            Asn1Codec.parseValue(AnyType.ANY, peerCerts[0].getEncoded(),
                0, true).withTag(Asn1Codec.contextTag(3));

      ServerNameExtension sni = (ServerNameExtension) sess
          .getAttribute(ExtensionType.SERVER_NAME);
      byte[] hostname = null;
      if (sni != null && sni.getNames().length > 0) {
        // only the first name of the extension is stored
        hostname = sni.getNames()[0].getBytes(CHARSET);
      }

      Object truncatedAttr = sess
          .getAttribute(ExtensionType.TRUNCATED_HMAC);
      // Only the attribute's presence is stored: TRUE if present, otherwise the optional field is
      // left out.
      Boolean truncatedHmac = truncatedAttr != null ? Boolean.TRUE
          : null;
      MaxFragmentLengthExtension mfl = (MaxFragmentLengthExtension) sess
          .getAttribute(ExtensionType.MAX_FRAGMENT_LENGTH);
      // Only one byte of the extension data is kept, read as a signed byte. On read it is rebuilt
      // with MaxFragmentLengthExtension(int).
      Integer maxFragmentLength = mfl != null ? (int) mfl.getData()[4] : null;
      
      // Positions follow the schema fields one for one. A null leaves an optional field out, so no
      // timeout is stored and the reading cache's timeout applies.
      return Asn1Codec.encodeDer(Asn1Codec.toValue("SSLSession", new Object[] {
          VERSION, sess.protocolVersion.code, sess.cipherSuite.getWireCode(), sess.getId(),
          sess.getMasterSecret(), null /* KeyArg */, sess.getCreationTime(),
          null /* TIMEOUT */, peerCert, sess.getContextId(),
          null /* VERIFY_RESULT */,
          hostname, null /* tlsext_tick_lifetime */, 
          null /* tlsext_tick */,
          truncatedHmac, maxFragmentLength
      }));
    } catch (Exception e) {
      // Every failure, including a missing context id, comes out as CodecException.
      throw new CodecException(e);
    }
  }

  /**
   * Deserialize an {@link SslSession} object.
   * 
   * @param data byte array containing the serialized session info, typically obtained by the
   *                         {@link #serialize(SslSession)} method. 
   * @param cryptoExt crypto extension to be used for the deserialization.
   * 
   * @return a {@link SslSession} object or null if data is null.
   */
  public static SslSession deserialize(byte[] data, CryptoContext cryptoExt) {
    if (data == null)
      return null;
    try {
      // try to parse the data as an SSL Session structure
      Asn1Value sess = Asn1Codec.parseValue("SSLSession", data, 0, false);

      // Element 0 is the format version, which is not read here. Element 1 is the protocol
      // version.
      int version = ((IntegerValue) sess.getElement(1)).toInt();
      byte[] cipher = ((OctetStringValue) sess.getElement(2)).toBytes();
      byte[] sessionId = ((OctetStringValue) sess.getElement(3)).toBytes();

      // Read sessions carry no peer host, and port 0.
      SslSession result =
          SslSession.createWithId(version, CipherSuite3.fromWireCode(cipher),
              sessionId, null, 0);

      result.setMasterSecret(((OctetStringValue) sess.getElement(4)).toBytes());
      result.setContextId(((OctetStringValue) sess
          .getSequenceElement(Asn1Codec.contextTag(4))).toBytes());

      IntegerValue time = (IntegerValue) sess.getSequenceElement(Asn1Codec.contextTag(1));
      // With no stored time, the creation time is 0, so any nonzero timeout treats the session as
      // expired.
      result.setCreationTime(time != null ? time.toLong() : 0L);

      RawValue peerCert = (RawValue) sess.getSequenceElement(Asn1Codec.contextTag(3));
      if (peerCert != null) {
        // Certificates are parsed with the crypto context's JCE provider.
        CertificateFactory certFact =
                CertificateFactory.getInstance("X.509", cryptoExt.jsafeJce);

        ByteArrayInputStream bin =
            new ByteArrayInputStream(peerCert.getBytes());
        X509Certificate cert =
            (X509Certificate) certFact.generateCertificate(bin);
        result.peerCertificates = new X509Certificate[] { cert };
      }

      // restore the server name from the SNI extension, if present. 
      OctetStringValue sni = (OctetStringValue) sess
          .getSequenceElement(Asn1Codec.contextTag(6));
      if (sni != null) {
        String snistring = new String(sni.toBytes(), CHARSET);
        ServerNameExtension snie = new ServerNameExtension(snistring);
        result.putAttribute(ExtensionType.SERVER_NAME, snie);
      }

      // restore the values of certain other TLS Extensions
      
      // Truncated HMAC
      BooleanValue truncatedHmac = (BooleanValue) sess.getSequenceElement(Asn1Codec.contextTag(50)); 
      // Absent or FALSE adds no attribute, the same as serialize(), which writes only TRUE.
      if (truncatedHmac != null && truncatedHmac.getValue()) {
        EmptyExtension mfl = new EmptyExtension();
        result.putAttribute(ExtensionType.TRUNCATED_HMAC, mfl);
      }
      
      // Max fragment length
      IntegerValue maxFrgLength = (IntegerValue) sess.getSequenceElement(Asn1Codec.contextTag(51)); 
      if (maxFrgLength != null) {
        MaxFragmentLengthExtension mfl = new MaxFragmentLengthExtension(maxFrgLength.toInt());
        result.putAttribute(ExtensionType.MAX_FRAGMENT_LENGTH, mfl);
      }
      return result;
    } catch (Exception e) {
      // On any failure the version is checked first, so newer data raises
      // UnsupportedVersionException. Anything else becomes CodecException.
      checkSessionVersion(data);
      throw new CodecException(e);
    }
  }

  /**
   * Inner exception class for indicating unknown session version. 
   */
  static class UnsupportedVersionException extends RuntimeException {
    final int version;
    public UnsupportedVersionException(int version) {
      this.version = version;
    }
  }
  
  /** 
   * Check the version of the serialized session data.
   * 
   * This method is called when the deserialization fails.
   * It will check the version of the data to determine
   * if it could be due to the fact that the version is 
   * unknown. In which case an UnsupportedVersionException
   * is thrown. 
   */
  private static void checkSessionVersion(byte[] data) {
    // it might be the case that this is a newer version 
    // of the session data that is different from the current one
    ByteBuffer buffer = ByteBuffer.wrap(data);
    // Skips the outer SEQUENCE header, so the next value read is the format version.
    Asn1Codec.skipTagAndLength(buffer);
    int version = ((IntegerValue) Asn1Codec.parseValue(IntegerType.INSTANCE, buffer, true)).toInt(); 
    // Only a strictly newer version is reported. Equal or older data is treated as a decoding
    // error.
    if (version > VERSION) {
      throw new UnsupportedVersionException(version);
    }
  } 
}
