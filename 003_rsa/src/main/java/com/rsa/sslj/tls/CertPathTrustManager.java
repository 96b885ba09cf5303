/*
 * Decides whether a peer's X.509 certificate chain is trusted during a TLS handshake, using a
 * configured set of trust anchors and a certificate path validator from the provider held in the
 * FIPS config. Either constructor builds the anchor set and the validator parameters once, and the
 * check methods then reuse them. For each chain, the check methods first apply peer-specific
 * rules: key algorithm for clients, key-usage bits for servers. They then call validateChain,
 * which checks RSA key sizes, cuts the chain at the first trusted certificate and validates only
 * the part below it.
 */
package com.rsa.sslj.tls;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class CertPathTrustManager
  implements X509TrustManager
{
  static final int VALIDATOR_TYPE_DEFAULT = 0;
  private static final int KEY_ENCIPHERMENT_INDEX = 2;
  static final int KEY_AGREEMENT_INDEX = 4;
  private static final int MIN_RSA_MODULUS_BITS = 384;
  private static final int MAX_RSA_MODULUS_BITS = 3072;
  private static final int MAX_RSA_EXPONENT_BITS = 24;
  private Provider provider;
  /**
   * Anchors that define trust. They come from the key store, from the supplied parameters, or are
   * empty; getAcceptedIssuers reads them on every call.
   */
  private Set trustAnchors;
  /**
   * Trusted certificates taken from the anchors when the object is built. validateChain compares
   * chain entries against them with equals() to find where trust starts.
   */
  private X509Certificate[] trustedCerts;
  /**
   * Auth types whose server certificate must allow digitalSignature (bit 0). "RSA" is also listed
   * here, but checkServerTrusted tests the key-encipherment list first, so this branch never
   * handles it.
   */
  private static final Collection signatureAuthTypes = Arrays.asList(new String[] { "RSA", "DHE_DSS", "DHE_RSA", "ECDHE_ECDSA", "ECDHE_RSA", "RSA_EXPORT", "UNKNOWN" });
  
  private static final Collection keyEnciphermentAuthTypes = Arrays.asList(new String[] { "RSA" });
  
  private static final Collection keyAgreementAuthTypes = Arrays.asList(new String[] { "DiffieHellman_DSA", "DiffieHellman_RSA", "ECDH_ECDSA", "ECDH_RSA" });
  public static final int TYPE_X509V1 = 0;
  public static final int TYPE_PKIX = 1;
  public static final int TYPE_PKIX_SUITEB = 2;
  /**
   * Selects the validator algorithm in initCertPathValidator: 0 gives X.509V1, 1 gives PKIX and 2
   * gives PKIX-SuiteB. Any other value makes construction fail.
   */
  private int validateType;
  private CertPathParameters certPathParameters;
  private CertificateFactory certificateFactory;
  private CertPathValidator certPathValidator;
  
  /**
   * The certificate factory must exist before loadTrustAnchors runs, because each key store
   * certificate is converted through it. The anchors must be set before initCertPathValidator
   * runs, because that method builds the default parameters from them.
   */
  protected CertPathTrustManager(int paramInt, KeyStore paramKeyStore, JsseFipsConfig paramJsseFipsConfig)
    throws KeyStoreException
  {
    this.provider = paramJsseFipsConfig.rsaJcp;
    this.validateType = paramInt;
    initCertificateFactory();
    // A null key store gives no anchors. Then initCertPathValidator builds no parameters, and
    // certPathParameters stays null.
    if (paramKeyStore == null)
    {
      this.trustAnchors = Collections.EMPTY_SET;
    }
    else
    {
      this.trustAnchors = loadTrustAnchors(paramKeyStore);
    }
    TrustAnchor[] arrayOfTrustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    
    this.trustedCerts = new X509Certificate[arrayOfTrustAnchor.length];
    for (int i = 0; i < arrayOfTrustAnchor.length; i++) {
      this.trustedCerts[i] = arrayOfTrustAnchor[i].getTrustedCert();
    }
    // Runs last so the default parameters are built from the anchors loaded above.
    initCertPathValidator();
  }
  
  /**
   * The caller's parameters are used as given; revocation settings are left alone.
   * initCertPathValidator runs here before trustAnchors is set, which works because the parameters
   * are already non-null and no defaults are built.
   */
  protected CertPathTrustManager(int paramInt, CertPathParameters paramCertPathParameters, JsseFipsConfig paramJsseFipsConfig)
  {
    if (paramCertPathParameters == null) {
      throw new IllegalArgumentException("CertPathParameters must be set");
    }
    this.certPathParameters = paramCertPathParameters;
    
    this.provider = paramJsseFipsConfig.rsaJcp;
    
    this.validateType = paramInt;
    
    initCertificateFactory();
    initCertPathValidator();
    // Any parameters that are not PKIXParameters are cast to X509V1ValidatorParameters to read
    // their anchors.
    if ((this.certPathParameters instanceof PKIXParameters)) {
      this.trustAnchors = ((PKIXParameters)this.certPathParameters).getTrustAnchors();
    } else {
      this.trustAnchors = ((X509V1ValidatorParameters)this.certPathParameters).getTrustAnchors();
    }
    TrustAnchor[] arrayOfTrustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    
    this.trustedCerts = new X509Certificate[arrayOfTrustAnchor.length];
    for (int i = 0; i < arrayOfTrustAnchor.length; i++) {
      this.trustedCerts[i] = arrayOfTrustAnchor[i].getTrustedCert();
    }
  }
  
  private void initCertificateFactory()
  {
    try
    {
      this.certificateFactory = CertificateFactory.getInstance("X.509", this.provider);
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException.getMessage());
    }
  }
  
  /**
   * Every failure, including an unknown validateType or a missing algorithm, is rethrown as a
   * RuntimeException that carries only the original message.
   */
  private void initCertPathValidator()
  {
    try
    {
      CertPathParameters localCertPathParameters = this.certPathParameters;
      switch (this.validateType)
      {
      case 0: 
        this.certPathValidator = CertPathValidator.getInstance("X.509V1", this.provider);
        // Default parameters are built only when none were supplied and at least one anchor
        // exists. With an empty anchor set the parameters stay null.
        if ((localCertPathParameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty())) {
          localCertPathParameters = new X509V1ValidatorParameters(this.trustAnchors);
        }
        // Revocation checking is turned off only for parameters built here, which is the case when
        // certPathParameters is still null. Supplied parameters keep their own setting.
        if ((localCertPathParameters != null) && (this.certPathParameters == null)) {
          ((X509V1ValidatorParameters)localCertPathParameters).setRevocationEnabled(false);
        }
        break;
      case 1: 
        this.certPathValidator = CertPathValidator.getInstance("PKIX", this.provider);
        if ((localCertPathParameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty())) {
          localCertPathParameters = new PKIXParameters(this.trustAnchors);
        }
        if ((localCertPathParameters != null) && (this.certPathParameters == null)) {
          ((PKIXParameters)localCertPathParameters).setRevocationEnabled(false);
        }
        break;
      case 2: 
        this.certPathValidator = CertPathValidator.getInstance("PKIX-SuiteB", this.provider);
        if ((localCertPathParameters == null) && (this.trustAnchors != null) && (!this.trustAnchors.isEmpty())) {
          localCertPathParameters = new PKIXParameters(this.trustAnchors);
        }
        if ((localCertPathParameters != null) && (this.certPathParameters == null)) {
          ((PKIXParameters)localCertPathParameters).setRevocationEnabled(false);
        }
        break;
      default: 
        throw new RuntimeException("validateType provided has unknown values");
      }
      this.certPathParameters = localCertPathParameters;
      logTrustAnchors();
    }
    catch (Exception localException)
    {
      throw new RuntimeException(localException.getMessage());
    }
  }
  
  /**
   * Lists each anchor's subject, issuer, key algorithm and serial number, but only when
   * trust-manager tracing is on and parameters exist.
   */
  private void logTrustAnchors()
  {
    if ((SslDebug.trustManagerTrace) && (this.certPathParameters != null))
    {
      Set localSet;
      if ((this.certPathParameters instanceof PKIXParameters)) {
        localSet = ((PKIXParameters)this.certPathParameters).getTrustAnchors();
      } else {
        localSet = ((X509V1ValidatorParameters)this.certPathParameters).getTrustAnchors();
      }
      if (localSet != null) {
        for (TrustAnchor localTrustAnchor : (Set<TrustAnchor>)localSet)
        {
          X509Certificate localX509Certificate = localTrustAnchor.getTrustedCert();
          if (localX509Certificate != null)
          {
            SslDebug.log("Adding trusted certificate:");
            SslDebug.log(" Subject: " + localX509Certificate.getSubjectX500Principal().getName());
            SslDebug.log(" Issuer: " + localX509Certificate.getIssuerX500Principal().getName());
            SslDebug.log(" Algorithm: " + localX509Certificate.getPublicKey().getAlgorithm());
            SslDebug.log(" Serial Number: " + localX509Certificate.getSerialNumber().toString());
          }
        }
      }
    }
  }
  
  /**
   * Certificate entries contribute their certificate. Key entries contribute the first certificate
   * of their chain. Other entries, non-X.509 certificates and certificates that fail conversion
   * are skipped. Each anchor has no name constraints.
   */
  private Set loadTrustAnchors(KeyStore paramKeyStore)
    throws KeyStoreException
  {
    HashSet localHashSet = new HashSet();
    Enumeration localEnumeration = paramKeyStore.aliases();
    while (localEnumeration.hasMoreElements())
    {
      String str = (String)localEnumeration.nextElement();Certificate localCertificate = null;
      if (paramKeyStore.isCertificateEntry(str))
      {
        localCertificate = paramKeyStore.getCertificate(str);
      }
      else if (paramKeyStore.isKeyEntry(str))
      {
        Certificate[] arrayOfCertificate = paramKeyStore.getCertificateChain(str);
        if ((arrayOfCertificate != null) && (arrayOfCertificate.length > 0)) {
          localCertificate = arrayOfCertificate[0];
        }
      }
      if ((localCertificate instanceof X509Certificate))
      {
        X509Certificate localX509Certificate = CertificateUtil.toFactoryCertificate((X509Certificate)localCertificate, this.certificateFactory);
        if (localX509Certificate != null) {
          localHashSet.add(new TrustAnchor(localX509Certificate, null));
        }
      }
    }
    return localHashSet;
  }
  
  /**
   * Example: for the chain [leaf, intermediate, root] where only the root equals a trusted
   * certificate, the match index is 2. The path [leaf, intermediate] is then validated against the
   * parameters. If no entry matches, the whole chain is validated.
   */
  private void validateChain(X509Certificate[] paramArrayOfX509Certificate)
    throws CertificateException
  {
    int i = 0;
    X509Certificate[] arrayOfX509Certificate = CertificateUtil.toFactoryCertificates(paramArrayOfX509Certificate, this.certificateFactory);
    
    // Key strength is checked on every certificate in the chain, including the trusted one and any
    // certificates above it.
    checkRsaKeyStrength(arrayOfX509Certificate);
    
    int j = 0;int k = 0;
    // The outer loop stops once a match is found, and the inner break ends the scan, so the lowest
    // trusted index is kept.
    for (int m = 0; (m < arrayOfX509Certificate.length) && (j == 0); m++) {
      for (int n = 0; n < this.trustedCerts.length; n++) {
        if (arrayOfX509Certificate[m].equals(this.trustedCerts[n]))
        {
          j = 1;
          k = m;
          break;
        }
      }
    }
    // Only the certificates below the first trusted one are validated
    List localArrayList;
    if (j != 0)
    {
      // The leaf itself is trusted, so no path validation happens.
      if (k == 0) {
        return;
      }
      localArrayList = new ArrayList();
      for (int m = 0; m < k; m++) {
        localArrayList.add(arrayOfX509Certificate[m]);
      }
    }
    else
    {
      localArrayList = Arrays.asList(arrayOfX509Certificate);
    }
    try
    {
      CertPath localCertPath = this.certificateFactory.generateCertPath(localArrayList);
      
      this.certPathValidator.validate(localCertPath, this.certPathParameters);
    }
    catch (Exception localException2)
    {
      // Any failure while building or validating the path, whether a parsing or a validation
      // error, becomes a CertificateException.
      if (SslDebug.trustManagerTrace)
      {
        SslDebug.log("Certificate validation failed with message: " + localException2.getMessage());
        SslDebug.log("Cert chain (length " + localArrayList.size() + ") subjects:");
        for (X509Certificate localX509Certificate : (List<X509Certificate>)localArrayList)
        {
          SslDebug.log(localX509Certificate.getSubjectX500Principal().toString());
        }
      }
      throw new CertificateException("the certificate chain is not trusted, " + localException2.getMessage());
    }
  }
  
  /**
   * Throws IllegalArgumentException, not CertificateException, for an empty chain, an empty auth
   * type, or an auth type that is not a substring of the leaf's key algorithm. For example,
   * authType "RSA" with an "RSA" key passes, while "RSA" with an "EC" key fails.
   */
  public void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
    throws CertificateException
  {
    if ((paramArrayOfX509Certificate == null) || (paramArrayOfX509Certificate.length == 0)) {
      throw new IllegalArgumentException("null or zero-length certificate chain");
    }
    if ((paramString == null) || (paramString.length() == 0)) {
      throw new IllegalArgumentException("null or zero-length authentication type");
    }
    String str = paramArrayOfX509Certificate[0].getPublicKey().getAlgorithm();
    if (str.indexOf(paramString) < 0) {
      throw new IllegalArgumentException("Invalid authentication type: " + paramString);
    }
    validateChain(paramArrayOfX509Certificate);
    
    // The last chain element is logged after validation succeeds.
    X509Certificate localX509Certificate = paramArrayOfX509Certificate[(paramArrayOfX509Certificate.length - 1)];
    if (SslDebug.trustManagerTrace) {
      SslDebug.log("Found trusted certificate: " + localX509Certificate);
    }
  }
  
  /**
   * Returns true when the certificate has no KeyUsage extension (null array) or when the bit at
   * the index is set. An array too short for the index counts as not set; for example, index 4 on
   * a length-3 array gives false.
   */
  static boolean hasKeyUsage(boolean[] paramArrayOfBoolean, int paramInt)
  {
    if ((paramArrayOfBoolean == null) || ((paramArrayOfBoolean.length > paramInt) && (paramArrayOfBoolean[paramInt]))) {
      return true;
    }
    return false;
  }
  
  /**
   * The key-usage rule is picked by the first list that contains authType, in this order:
   * encipherment, then signature, then agreement. An auth type in none of the lists is rejected
   * before any chain validation.
   */
  public void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
    throws CertificateException
  {
    if ((paramArrayOfX509Certificate == null) || (paramArrayOfX509Certificate.length == 0)) {
      throw new IllegalArgumentException("null or zero-length certificate chain");
    }
    if ((paramString == null) || (paramString.length() == 0)) {
      throw new IllegalArgumentException("null or zero-length authentication type");
    }
    boolean[] arrayOfBoolean = paramArrayOfX509Certificate[0].getKeyUsage();
    if (keyEnciphermentAuthTypes.contains(paramString))
    {
      if (!hasKeyUsage(arrayOfBoolean, 2)) {
        throw new CertificateException("KeyUsage does not allow key encipherment");
      }
    }
    else if (signatureAuthTypes.contains(paramString))
    {
      if (!hasKeyUsage(arrayOfBoolean, 0)) {
        throw new CertificateException("KeyUsage does not allow digital signatures");
      }
    }
    else if (keyAgreementAuthTypes.contains(paramString))
    {
      if (!hasKeyUsage(arrayOfBoolean, 4)) {
        throw new CertificateException("KeyUsage does not allow key agreement");
      }
    }
    else {
      throw new CertificateException("Unknown authType: " + paramString);
    }
    validateChain(paramArrayOfX509Certificate);
    
    X509Certificate localX509Certificate = paramArrayOfX509Certificate[(paramArrayOfX509Certificate.length - 1)];
    if (SslDebug.trustManagerTrace) {
      SslDebug.log("Found trusted certificate: " + localX509Certificate);
    }
  }
  
  /**
   * Builds a new array from the current anchors on each call. With no anchors, it returns a
   * zero-length array.
   */
  public X509Certificate[] getAcceptedIssuers()
  {
    TrustAnchor[] arrayOfTrustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
    X509Certificate[] arrayOfX509Certificate = new X509Certificate[0];
    if (arrayOfTrustAnchor.length > 0)
    {
      arrayOfX509Certificate = new X509Certificate[arrayOfTrustAnchor.length];
      for (int i = 0; i < arrayOfX509Certificate.length; i++) {
        arrayOfX509Certificate[i] = arrayOfTrustAnchor[i].getTrustedCert();
      }
    }
    return arrayOfX509Certificate;
  }
  
  /**
   * Only keys whose algorithm is "RSA" are checked; other key types pass. Example: a 2048-bit
   * modulus with exponent 65537 (17 bits) passes. A 4096-bit modulus fails the range check, and
   * exponent 1 is rejected.
   */
  private static void checkRsaKeyStrength(X509Certificate[] paramArrayOfX509Certificate)
    throws CertificateException
  {
    for (int i = 0; i < paramArrayOfX509Certificate.length; i++)
    {
      PublicKey localPublicKey = paramArrayOfX509Certificate[i].getPublicKey();
      if (localPublicKey.getAlgorithm().equals("RSA"))
      {
        RSAPublicKey localRSAPublicKey = (RSAPublicKey)localPublicKey;
        BigInteger localBigInteger1 = localRSAPublicKey.getPublicExponent();
        BigInteger localBigInteger2 = localRSAPublicKey.getModulus();
        
        int j = localBigInteger1.bitLength();
        
        int k = localBigInteger2.bitLength();
        // The modulus must be 384 to 3072 bits, inclusive.
        if ((k < 384) || (k > 3072)) {
          throw new CertificateException("Invalid RSA modulus length: " + k + " bits");
        }
        if (BigInteger.ONE.compareTo(localBigInteger1) == 0) {
          throw new CertificateException("Invalid RSA exponent value: 1");
        }
        // The exponent may have at most 24 bits, so 16777215 is the largest exponent accepted.
        if (j > 24) {
          throw new CertificateException("Invalid RSA exponent length: " + j + " bits");
        }
      }
    }
  }
}
