/*
 * Converts certificates between encoded bytes, the standard X509Certificate and the com.rsa.certj
 * X509Certificate, one at a time or as arrays. Parse failures are rethrown as SSLException or
 * CertificateException. That new exception carries only the original message, not its cause. The
 * array methods convert element by element and stop at the first failure.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.ssl.SSLException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateConverter
{
  /**
   * Only static methods are used, so no instance is created.
   */
  private CertificateConverter()
  {
  }

  public static X509Certificate parseCertificate(byte[] certBytes, CertificateFactory certFactory) throws SSLException {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
      // A factory result that is not X.509 makes the cast fail, and the catch below rethrows that
      // as an SSLException.
      return (X509Certificate)certFactory.generateCertificate(bais);
    } catch (Exception e) {
      throw new SSLException("Certificate generation failed: " + e.getMessage());
    }
  }

  public static com.rsa.certj.cert.X509Certificate toCertj(X509Certificate cert)
    throws CertificateException
  {
    try
    {
      byte[] certBytes = cert.getEncoded();
      // Builds the certj form from the standard certificate's encoded bytes.
      return new com.rsa.certj.cert.X509Certificate(certBytes, 0, 0);
    } catch (Exception e) {
      throw new CertificateException("Certificate generation failed: " + e.getMessage());
    }
  }

  public static X509Certificate[] parseCertificates(byte[][] certBytesArray, CertificateFactory certFactory)
    throws SSLException
  {
    X509Certificate[] certs = new X509Certificate[certBytesArray.length];
    for (int i = 0; i < certBytesArray.length; i++) {
      certs[i] = parseCertificate(certBytesArray[i], certFactory);
    }
    return certs;
  }

  public static com.rsa.certj.cert.X509Certificate[] toCertjArray(X509Certificate[] certs)
    throws CertificateException
  {
    // A null array gives null. parseCertificates has no such check.
    if (certs == null) {
      return null;
    }
    com.rsa.certj.cert.X509Certificate[] retval = new com.rsa.certj.cert.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      retval[i] = toCertj(certs[i]);
    }
    return retval;
  }

  public static byte[] encodeCertificate(com.rsa.certj.cert.X509Certificate cert)
    throws SSLException
  {
    JSAFE_PublicKey subjectPublicKey;
    try {
      subjectPublicKey = cert.getSubjectPublicKey("Java");
    } catch (com.rsa.certj.cert.CertificateException e) {
      throw new SSLException(e);
    }

    // For DSA subject keys, the passed certificate is changed to signature standard 3 before it is
    // encoded.
    if (subjectPublicKey.getAlgorithm().equals("DSA"))
    {
      cert.setSignatureStandard(3);
    }

    // Sizes the array with getDERLen, then fills it with the encoding.
    byte[] encodedCert = new byte[cert.getDERLen(0)];
    try {
      cert.getDEREncoding(encodedCert, 0, 0);
    } catch (Exception e) {
      throw new SSLException(e);
    }
    return encodedCert;
  }

  public static byte[][] encodeCertificates(com.rsa.certj.cert.X509Certificate[] certificates)
    throws SSLException
  {
    byte[][] certBytesArray = new byte[certificates.length][];
    for (int i = 0; i < certBytesArray.length; i++) {
      // Null entries stay null in the output array.
      if (certificates[i] == null) {
        continue;
      }
      certBytesArray[i] = encodeCertificate(certificates[i]);
    }
    return certBytesArray;
  }

  public static com.rsa.certj.cert.X509Certificate parseCertj(byte[] encodedCert)
    throws com.rsa.certj.cert.CertificateException
  {
    return new com.rsa.certj.cert.X509Certificate(encodedCert, 0, 0);
  }

  public static com.rsa.certj.cert.X509Certificate[] parseCertjArray(byte[][] encodedCerts)
    throws com.rsa.certj.cert.CertificateException
  {
    com.rsa.certj.cert.X509Certificate[] certs = new com.rsa.certj.cert.X509Certificate[encodedCerts.length];
    for (int i = 0; i < encodedCerts.length; i++) {
      certs[i] = parseCertj(encodedCerts[i]);
    }
    return certs;
  }
}
