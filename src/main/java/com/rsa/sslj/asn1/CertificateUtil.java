package com.rsa.sslj.asn1;

import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.ssl.SSLException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A utility class which deals with X509 certificates.
 */
public final class CertificateUtil {
  
  /** Constructor. Private to disallow instantiation. */
  private CertificateUtil() { } 
  
  /**
   * Parses X509 certificate from the given byte array 
   * using a specified factory.
   * 
   * @param certBytes 
   *            certificate represented as a byte array.
   * @param factory 
   *            a CertificateFactory that should be used to 
   *            parse the certificate
   * @return the X509 certificate represented by the given 
   *         byte array. 
   * @throws SSLException 
   *            if certificate cannot be generated.
   */
  public static X509Certificate parseCertificate(byte[] certBytes, CertificateFactory factory) throws SSLException {
    try {
      // A null array fails here with a NullPointerException. A factory result that is not an
      // X509Certificate fails the cast. The catch below turns both into SSLException.
      ByteArrayInputStream bainput = new ByteArrayInputStream(certBytes);
      X509Certificate cert = (X509Certificate) factory.generateCertificate(bainput);
      return cert;
    } catch (Exception e) {
      // Only the message of the underlying exception is carried over.
      throw new SSLException("Certificate generation failed: " + e.getMessage());
    }
  }

  /**
   * Converts the given java.security.cert.X509Certificate object to 
   * a com.rsa.certj.cert.X509Certificate object.
   * 
   * @param cert 
   *           certificate to be converted
   * @return com.rsa.certj.cert.X509Certificate that 
   *            represents the same certificate.
   * @throws CertificateException 
   *           if certificate cannot be converted.
   */
  public static com.rsa.certj.cert.X509Certificate toCertj(X509Certificate cert) throws CertificateException {
    try {
      // A null cert or a failing encoding ends up here as a CertificateException.
      byte[] der = cert.getEncoded();
      com.rsa.certj.cert.X509Certificate x509 =
          new com.rsa.certj.cert.X509Certificate(der, 0, 0 /*default flags*/);
      return x509;
    } catch (Exception e) {
      throw new CertificateException("Certificate generation failed: " + e.getMessage());
    }
  }
  
  /** Parses an array of certificates encoded in DER format 
   * 
   */
  public static X509Certificate[] parseCertificates(byte[][] derEncodings, CertificateFactory factory) throws SSLException {
    X509Certificate[] ans = new X509Certificate[derEncodings.length]; 
    // The first entry that fails to parse aborts the whole call, and no partial array is returned.
    for (int i=0; i<derEncodings.length; i++) {
      ans[i] = parseCertificate(derEncodings[i], factory);
    }
    return ans;
  }

  /**
   * @param certs
   * @return null if certs is null
   * @throws CertificateException
   */
  public static com.rsa.certj.cert.X509Certificate[] toCertjArray(X509Certificate[] certs) throws CertificateException {
    if (certs == null)
      return null;
    com.rsa.certj.cert.X509Certificate[] ans = new com.rsa.certj.cert.X509Certificate[certs.length];
    for (int i=0; i<certs.length; i++) {
      // A null element is not skipped, so it makes toCertj throw CertificateException.
      ans[i] = toCertj(certs[i]);
    }
    return ans;
  }

  /** Returns the cert as a DER encoding
   * @param cert
   * @return never null
   * @throws SSLException
   */
  public static byte[] toDer(com.rsa.certj.cert.X509Certificate cert) throws SSLException {
    JSAFE_PublicKey key;
    try {
      key = cert.getSubjectPublicKey("Java");
    } catch (com.rsa.certj.cert.CertificateException ce) {
      throw new SSLException(ce);
    }
    // The signature standard is set on the caller's certificate object itself. This happens before
    // the length is taken, so both the length and the encoding below see the change.
    if (key.getAlgorithm().equals("DSA")) {
      cert.setSignatureStandard(3);
    }
    int len = cert.getDERLen(0);
    // The buffer is sized exactly to getDERLen(0) and filled from offset 0.
    byte[] der = new byte[len];
    try {
      cert.getDEREncoding(der, 0, 0);
    } catch (Exception e) {
      throw new SSLException(e);
    }
    return der;
  }

  /**
   * @param certs array of certificates to convert
   * @return never null
   * @throws SSLException
   */
  public static byte[][] toDerArray(com.rsa.certj.cert.X509Certificate[] certs) throws SSLException {
    byte[][] encodings = new byte[certs.length][];
    for (int i=0; i<encodings.length; i++) {
      // Null entries stay as null slots, so the result has the input's length. Only the outer
      // array is guaranteed non-null.
      if (certs[i] != null) {
        encodings[i] = toDer(certs[i]);
      }
    }
    return encodings;
  }

  /** Wraps the byte array passed in with a CertJ certificate object
   * @param der
   * @return never null
   * @throws com.rsa.certj.cert.CertificateException
   */
  public static com.rsa.certj.cert.X509Certificate parseCertj(byte[] der) throws com.rsa.certj.cert.CertificateException {
    com.rsa.certj.cert.X509Certificate cert = new com.rsa.certj.cert.X509Certificate(der, 0, 0);
    return cert;
  }

  /**
   * @param ders
   * @return never null
   * @throws com.rsa.certj.cert.CertificateException
   */
  public static com.rsa.certj.cert.X509Certificate[] parseCertjArray(byte[][] ders) throws com.rsa.certj.cert.CertificateException {
    com.rsa.certj.cert.X509Certificate[] certs = new com.rsa.certj.cert.X509Certificate[ders.length];
    // The first entry that fails to parse aborts the call.
    for (int i=0; i<ders.length; i++) {
      certs[i] = parseCertj(ders[i]);
    }
    return certs;
  }

}
