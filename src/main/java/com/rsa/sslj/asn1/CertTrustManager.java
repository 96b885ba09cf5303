/*
 * Implements an X509TrustManager that accepts a certificate chain only after it passes a key usage
 * check on the leaf (server side) or a key algorithm check (client side), bounds on RSA key sizes
 * and exponents across the chain, and validation by a CertPathValidator from the crypto context's
 * provider. Either constructor fills the trust anchors, the array of trusted certificates and the
 * validators. With a key store, the validation parameters are built from its anchors; otherwise
 * the given parameters are used as they are. checkClientTrusted and checkServerTrusted share
 * validateChain, which normalizes the chain, cuts it at the first trusted certificate and picks
 * the Suite B or plain validator by auth type.
 */
package com.rsa.sslj.asn1;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that validates certificate chains with a certification path
 * validator and checks the key usage of the end-entity certificate.
 *
 * It allows to validate certificates at different levels, based on the provided
 * validateType during creation.
 */
public class CertTrustManager implements X509TrustManager {
    /**
     * Security property read when default parameters are built; revocation checking stays on only
     * when its value is "true", ignoring case.
     */
    private static final String OCSP_ENABLED_PROPERTY = "ocsp.enable";
    /**
     * Shares the value 0 with VALIDATE_X509V1, so either constant selects the X.509V1 validator
     * case in initValidators.
     */
    final static int VALIDATE_X509V1_LEGACY = 0;

    /**
     * True only for the Suite B TLS mode; the plain Suite B mode returns false here and true from
     * isSuiteB.
     */
    public boolean isSuiteBTLS() {
        return validateType == VALIDATE_PKIX_SUITE_B_TLS;
    }

    public boolean isSuiteB() {
        return validateType == VALIDATE_PKIX_SUITE_B;
    }

    /**
     * Positions in the boolean array from X509Certificate.getKeyUsage, which follows the RFC 5280
     * KeyUsage bit order: 0 is digitalSignature, 2 keyEncipherment, 4 keyAgreement.
     */
    private static final int KEY_ENCIPHERMENT_INDEX = 2;
    public static final int KEY_AGREEMENT_INDEX = 4;

    // The modulus must be between 384 and 16384 bits
    private static final int MIN_RSA_MODULUS_BITS = 384;
    /**
     * Both bounds are inclusive in checkRsaKeyStrength, so a 384-bit or a 16384-bit modulus
     * passes.
     */
    private static final int MAX_RSA_MODULUS_BITS = 16384;

    // Maximum accepted length of an RSA public exponent
    private static final int MAX_RSA_EXPONENT_BITS = 24;

    /**
     * Provider from the crypto context; every certificate factory and validator lookup is made
     * against it.
     */
    private Provider provider;
    /**
     * Certificates of the trust anchors, kept as an array so validateChain can look for an exact
     * match inside the received chain.
     */
    private X509Certificate[] trustedCertificates;
    /**
     * Trust anchors returned by getAcceptedIssuers, filled either from the key store or from the
     * given parameters.
     */
    private Set trustAnchors;
    /**
     * Auth types whose server certificate must allow digital signatures; "RSA" is also in the
     * key-encipherment list, which checkServerTrusted tests first, so this entry is never reached
     * for "RSA".
     */
    private static final Collection DIGITAL_SIGNATURE_AUTH_TYPES =
            Arrays.asList("RSA", "DHE_DSS", "DHE_RSA", "ECDHE_ECDSA",
                          "ECDHE_RSA", "RSA_EXPORT", "UNKNOWN");
    private static final Collection KEY_ENCIPHERMENT_AUTH_TYPES =
            Arrays.asList("RSA");
    /**
     * Static Diffie-Hellman and ECDH auth types, whose server certificate must allow key
     * agreement.
     */
    private static final Collection KEY_AGREEMENT_AUTH_TYPES =
            Arrays.asList("DiffieHellman_DSA", "DiffieHellman_RSA",
                          "ECDH_ECDSA", "ECDH_RSA");

    // Possible values of validateType:
    public final static int VALIDATE_X509V1 = 0;
    public final static int VALIDATE_PKIX = 1;
    public final static int VALIDATE_PKIX_SUITE_B = 2;
    public final static int VALIDATE_PKIX_SUITE_B_TLS = 3;
    /**
     * Selects the validators in initValidators; any value outside 0 to 3 makes construction fail.
     */
    private int validateType;
    /**
     * Parameters passed to every validation: either given to the second constructor or built from
     * the trust anchors in initValidators, and left null when none are given and there are no
     * anchors.
     */
    private CertPathParameters certPathParameters;

    private CertificateFactory certificateFactory;
    /**
     * Validator for every auth type except ECDHE_ECDSA; in the X.509V1 and PKIX modes it is the
     * same object as suiteBValidator.
     */
    private CertPathValidator pkixValidator;
    /**
     * Validator used only for ECDHE_ECDSA chains.
     */
    private CertPathValidator suiteBValidator;

    /**
     * Constructor.
     *
     * @param validateType
     *            One of the integer constants
     *            {@link #VALIDATE_X509V1_LEGACY},
     *            {@link #VALIDATE_X509V1}, or
     *            {@link #VALIDATE_PKIX}.
     * @param keystore
     *            the trust store to use for validation.
     * @param cryptoCxt
     *            the crypto context to use.
     * @throws KeyStoreException
     *            if the trust store cannot be read.
     */
    protected CertTrustManager(int validateType, KeyStore keystore,
            CryptoContext cryptoCxt) throws KeyStoreException {
        this.provider = cryptoCxt.jsafeJce;
        this.validateType = validateType;

        // The factory must exist before loadTrustAnchors, which converts each stored certificate
        // through it.
        initCertificateFactory();

        /*
         * Constuct set of trusted certificates based on the trust store
         */
        Set trustAnchors = null;
        // Without a key store there are no anchors, so no certificate is trusted directly and
        // initValidators builds no parameters.
        if (keystore == null) {
            trustAnchors = Collections.EMPTY_SET;
        } else {
            trustAnchors = loadTrustAnchors(keystore);
        }
        this.trustAnchors = trustAnchors;
        TrustAnchor[] anchorArray =
                (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor[0]);

        // Extracts each anchor's certificate for the exact-match search in validateChain.
        trustedCertificates = new X509Certificate[anchorArray.length];
        for (int i = 0; i < anchorArray.length; i++) {
            trustedCertificates[i] = anchorArray[i].getTrustedCert();
        }
        // Must run after the anchors are set, because the default parameters are built from them.
        initValidators();
    }

    /**
     * Constructor which takes a CertPathParameters.
     *
     * @param validateType
     *            One of the integer constants
     *            {@link #VALIDATE_X509V1_LEGACY},
     *            {@link #VALIDATE_X509V1}, {@link #VALIDATE_PKIX},
     *            {@link #VALIDATE_PKIX_SUITE_B},
     *            {@link #VALIDATE_PKIX_SUITE_B_TLS}.
     * @param certPathParameters
     *            the parameters to use for validation.
     * @param cryptoCxt
     *            the crypto context to use.
     */
    protected CertTrustManager(int validateType,
            CertPathParameters certPathParameters, CryptoContext cryptoCxt) {
        // Null parameters are refused here, whereas the other constructor accepts a null key
        // store.
        if (certPathParameters == null) {
            throw new IllegalArgumentException(
                    "CertPathParameters must be set");
        }
        this.certPathParameters = certPathParameters;

        this.provider = cryptoCxt.jsafeJce;
        this.validateType = validateType;

        initCertificateFactory();

        // Called before the anchors are read; since the parameters are already set, initValidators
        // only picks the validators and keeps the given parameters.
        initValidators();

        /*
         * Construct set of trusted certificates from the trust anchors of
         * the given parameters.
         */
        Set trustAnchors = null;
        // Anchors come from PKIXParameters directly, from the PKIX parameters wrapped in
        // CertPathWithOCSPParameters, or otherwise from X509V1ValidatorParameters, whose cast
        // throws ClassCastException for any other parameter type.
        if (this.certPathParameters instanceof PKIXParameters) {
            PKIXParameters pkixParameters =
                    (PKIXParameters) this.certPathParameters;
            trustAnchors = pkixParameters.getTrustAnchors();
            this.trustAnchors = trustAnchors;
        } else if (this.certPathParameters instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters certPathParams =
                    (CertPathWithOCSPParameters) certPathParameters;
            CertPathParameters cpParams =
                    certPathParams.getCertPathParameters();
            if (cpParams instanceof PKIXParameters) {
                trustAnchors = ((PKIXParameters) cpParams).getTrustAnchors();
            }
        } else {
            X509V1ValidatorParameters x509V1Params =
                    (X509V1ValidatorParameters) this.certPathParameters;
            trustAnchors = x509V1Params.getTrustAnchors();
        }
        this.trustAnchors = trustAnchors;
        TrustAnchor[] anchorArray =
                (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor[0]);
        trustedCertificates = new X509Certificate[anchorArray.length];
        for (int i = 0; i < anchorArray.length; i++) {
            trustedCertificates[i] = anchorArray[i].getTrustedCert();
        }
    }

    /**
     * Obtains an X.509 certificate factory from the provider; any failure is rethrown as an
     * unchecked RuntimeException that carries only the original message.
     */
    private void initCertificateFactory() {
        /*
         * Initialize the certificate factory
         */
        try {
            certificateFactory =
                    CertificateFactory.getInstance("X.509", provider);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Looks up the validators for validateType from the provider. When no parameters were given
     * and anchors exist, it builds default parameters from the anchors, with revocation disabled
     * unless the ocsp.enable security property is "true", and stores the result in
     * certPathParameters. Any exception, including the one for an unknown type, is wrapped in a
     * RuntimeException.
     */
    private void initValidators() {
        try {
            CertPathParameters params = certPathParameters;

            /*
             * Initialize the validator and parameters.
             * Without given parameters, they are built from the trust anchors.
             */
            switch (this.validateType) {
            case VALIDATE_X509V1_LEGACY:

                /*
                 * This legacy validation case uses a single
                 * X509V1 validator service.
                 */
                this.suiteBValidator = this.pkixValidator =
                        CertPathValidator.getInstance("X.509V1", provider);

                // With missing or empty anchors, params stays null and is stored as null below.
                if (params == null && trustAnchors != null
                        && !trustAnchors.isEmpty()) {
                    params = new X509V1ValidatorParameters(trustAnchors);

                   // OCSP is disabled by default, enable if necessary
                   if (!"true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLED_PROPERTY)))
                   {
                       ((X509V1ValidatorParameters)params).setRevocationEnabled(
                               false);
                   }
                }
                break;

            case VALIDATE_PKIX:

                /*
                 * This validation case uses a single
                 * PKIX validator service.
                 */
                this.suiteBValidator = this.pkixValidator =
                        CertPathValidator.getInstance("PKIX", provider);

                if (params == null && trustAnchors != null
                        && !trustAnchors.isEmpty()) {
                    params = new PKIXParameters(trustAnchors);

                   // OCSP is disabled by default, enable if necessary
                   if (!"true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLED_PROPERTY)))
                   {
                       ((PKIXParameters)params).setRevocationEnabled(false);
                   }
                }
                break;

            // ECDHE_ECDSA chains go to the Suite B validator and all others to plain PKIX; both
            // use the same parameters.
            case VALIDATE_PKIX_SUITE_B:

                /*
                 * This validation case uses a combination of validators:
                 *
                 * 1) Normal PKIX
                 * 2) SuiteB PKIX validation
                 *
                 */
                this.suiteBValidator =
                        CertPathValidator.getInstance("PKIX-SuiteB", provider);
                this.pkixValidator =
                        CertPathValidator.getInstance("PKIX", provider);

                if (params == null && trustAnchors != null
                        && !trustAnchors.isEmpty()) {
                    params = new PKIXParameters(trustAnchors);

                    // OCSP is disabled by default, enable if necessary
                    if (!"true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLED_PROPERTY)))
                    {
                        ((PKIXParameters)params).setRevocationEnabled(false);
                    }
                }
                break;

                case VALIDATE_PKIX_SUITE_B_TLS:

                    /*
                     * This validation case uses a combination of validators:
                     *
                     * 1) Normal PKIX
                     * 2) SuiteB PKIX validation (with TLS enforcements)
                     *
                     */
                    this.suiteBValidator =
                            CertPathValidator.getInstance("PKIX-SuiteBTLS", provider);
                    this.pkixValidator =
                            CertPathValidator.getInstance("PKIX", provider);

                    if (params == null && trustAnchors != null
                            && !trustAnchors.isEmpty()) {
                        params = new PKIXParameters(trustAnchors);

                        // OCSP is disabled by default, enable if necessary
                        if (!"true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLED_PROPERTY)))
                        {
                            ((PKIXParameters)params).setRevocationEnabled(false);
                        }
                    }

                    break;


            default:
                throw new RuntimeException("validateType provided has unknown values");
            }


            // Stores either the given parameters unchanged or the ones just built.
            certPathParameters = params;

            logTrustAnchors();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When trust manager debugging is on, prints the subject, issuer, key algorithm and serial
     * number of each anchor certificate; anchors without a certificate are skipped.
     */
    private void logTrustAnchors()
    {
        // Log the TrustAnchors
        if (Debug.trustManager) {

            if ( certPathParameters != null)
            {
                Set trustAnchorsTemp = null;
                if (certPathParameters instanceof PKIXParameters) {
                    trustAnchorsTemp = ((PKIXParameters)certPathParameters).getTrustAnchors();
                } else if ( certPathParameters instanceof CertPathWithOCSPParameters) {
                    CertPathParameters cpParam = ((CertPathWithOCSPParameters)certPathParameters).getCertPathParameters();
                    trustAnchorsTemp = ((PKIXParameters)cpParam).getTrustAnchors();
                } else {
                    trustAnchorsTemp = ((X509V1ValidatorParameters)certPathParameters).getTrustAnchors();
                }

                if (trustAnchorsTemp != null)
                {
                    for (Iterator i = trustAnchorsTemp.iterator(); i.hasNext();) {
                        TrustAnchor ta = (TrustAnchor) i.next();
                        X509Certificate c = ta.getTrustedCert();
                        if ( c != null)
                        {
                            Debug.println("Adding trusted certificate:");
                            Debug.println(" Subject: " + c.getSubjectX500Principal().getName());
                            Debug.println(" Issuer: " + c.getIssuerX500Principal().getName());
                            Debug.println(" Algorithm: " + c.getPublicKey().getAlgorithm());
                            Debug.println(" Serial Number: " + c.getSerialNumber().toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Compile set of X509 certificates which we trust from keystore
     *
     * @param keystore
     *            the trust store to read.
     * @return the trust anchors built from the certificates of the store.
     */
    private Set loadTrustAnchors(KeyStore keystore) throws KeyStoreException {
        HashSet s = new HashSet();
        // Certificate entries contribute their certificate and key entries the first certificate
        // of their chain; entries of other kinds, non-X.509 certificates and those for which
        // convertCertificate returns null are skipped.
        for (Enumeration aliases = keystore.aliases(); aliases
                .hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            Certificate cert = null;
            if (keystore.isCertificateEntry(alias)) {
                cert = keystore.getCertificate(alias);
            } else if (keystore.isKeyEntry(alias)) {
                Certificate[] chain =
                        keystore.getCertificateChain(alias);
                if (chain != null && chain.length > 0) {
                    cert = chain[0];
                }
            }
            if (cert instanceof X509Certificate) {
                X509Certificate checkedCert =
                        CertChainUtil.convertCertificate((X509Certificate) cert,
                                certificateFactory);
                if (checkedCert != null) {
                    // The anchor is created with no name constraints (null).
                    s.add(new TrustAnchor(checkedCert, null));
                }
            }
        }
        return s;
    }

    /**
     * Normalizes the chain, checks RSA key strength and validates what is left below the first
     * trusted certificate. Example: for a normalized chain of leaf, intermediate and root where
     * the root equals a trusted certificate at index 2, only leaf and intermediate form the path.
     * If the leaf itself is trusted (index 0), the method returns without validation. If nothing
     * matches, the whole chain is the path.
     */
    private void validateChain(
            X509Certificate[] chain, String authType)
            throws CertificateException {

        // Normalize the chain (put them in the right order etc.)
        chain = CertChainUtil.normalizeChain(chain, certificateFactory);

        // Reject weak RSA public keys
        checkRsaKeyStrength(chain);

        // if one of the certificates is in our trusted store,
        // only the certificates before it are validated
        boolean trusted = false;
        int trustedIndex = 0;
        // Stops at the first chain position that matches any trusted certificate, so the match
        // closest to the leaf wins.
        for (int i = 0; (i < chain.length) && !trusted; i++) {
            for (int j = 0; j < trustedCertificates.length; j++) {
                if (chain[i].equals(trustedCertificates[j])) {
                    trusted = true;
                    trustedIndex = i;
                    break;
                }
            }
        }

        List candidateCerts = null;

        if (trusted) {
            // The first certificate of the chain is trusted itself.
            if (trustedIndex == 0) {
                return;
            }

            candidateCerts = new ArrayList();

            // Keep the certificates below the trusted one.
            for (int i = 0; i < trustedIndex; i++) {
                candidateCerts.add(chain[i]);
            }
        } else {
            candidateCerts = Arrays.asList(chain);
        }

        try {
            CertPath path = certificateFactory.generateCertPath(candidateCerts);

            // ECDHE_ECDSA chains are checked by the Suite B validator
            if (authType.equals("ECDHE_ECDSA")) {
                this.suiteBValidator.validate(path, this.certPathParameters);
            } else {
                this.pkixValidator.validate(path, this.certPathParameters);
            }
        } catch (Exception e) {
            // Every exception from path building or validation becomes a CertificateException;
            // with debugging on, the subjects of the candidate path are logged first.
            if (Debug.trustManager) {
                Debug.println("Certificate validation failed with message: "
                        + e.getMessage());
                Debug.println("Cert chain (length " + candidateCerts.size()
                        + ") subjects:");
                Iterator iter = candidateCerts.iterator();
                while (iter.hasNext()) {
                    X509Certificate cert = (X509Certificate) iter.next();
                    Debug.println(cert.getSubjectX500Principal().toString());
                }
            }

            throw new java.security.cert.CertificateException(
                    "the certificate chain is not trusted, " + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert
     * .X509Certificate[], java.lang.String)
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // A null or empty chain or auth type is treated as a caller error and raises
        // IllegalArgumentException, not CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(
                    "null or zero-length certificate chain");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "null or zero-length authentication type");
        }

        // The auth type must occur within the leaf key's algorithm name. Key "RSA" with authType
        // "RSA" passes, while key "RSA" with authType "DHE_RSA" gives indexOf -1 and is rejected.
        String keyAlg = chain[0].getPublicKey().getAlgorithm();
        if (keyAlg.indexOf(authType) < 0) {
            throw new IllegalArgumentException("Invalid authentication type: "
                    + authType);
        }

        // Client chains get no key usage check, unlike in checkServerTrusted.
        validateChain(chain, authType);

        // Logs the last certificate of the chain as passed in, not of the normalized chain.
        if (Debug.trustManager) {
            Debug.println("Found trusted certificate: "
                    + chain[chain.length - 1]);
        }
    }

    /**
     * Checks if a Key Usage is set to true.
     *
     * If a key usage is set to true, it means it can be used.
     * If a certificate does not have a key usage, it means that it can be
     * used for anything.
     */
    public static boolean isKeyUsageSet(boolean keyUsage[], int index) {
        // Example: a null array returns true, while an array of length 3 asked for index 4 returns
        // false, because the missing bit counts as unset.
        return ((keyUsage == null) || ((keyUsage.length > index) && keyUsage[index]));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkServerTrusted(
            X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(
                    "null or zero-length certificate chain");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "null or zero-length authentication type");
        }

        // The leaf's key usage is checked before any chain validation, so a disallowed usage fails
        // without running a validator.
        boolean keyUsage[] = chain[0].getKeyUsage();

        // The lists are tested in the order encipherment, signature, agreement; "RSA" matches the
        // first, so an RSA server certificate needs bit 2 rather than bit 0.
        if (KEY_ENCIPHERMENT_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsage, KEY_ENCIPHERMENT_INDEX)) {
                throw new CertificateException(
                        "KeyUsage does not allow key encipherment");
            }
        }
        else if (DIGITAL_SIGNATURE_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsage, 0)) {
                throw new CertificateException(
                        "KeyUsage does not allow digital signatures");
            }
        }
        else if (KEY_AGREEMENT_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsage, KEY_AGREEMENT_INDEX)) {
                throw new CertificateException(
                        "KeyUsage does not allow key agreement");
            }
        }
        else {
            // Auth types that are in none of the three lists are rejected before any validation.
            throw new CertificateException("Unknown authType: " + authType);
        }

        validateChain(chain, authType);

        if (Debug.trustManager) {
            Debug.println("Found trusted certificate: "
                    + chain[chain.length - 1]);
        }
    }

    /**
     * Builds a new array from the anchors' certificates on each call; with no anchors it returns
     * an empty array.
     */
    public X509Certificate[] getAcceptedIssuers() {
        TrustAnchor[] anchorArray =
                (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor[0]);
        X509Certificate[] acceptedIssuerArray = new X509Certificate[0];

        if (anchorArray.length > 0) {
            acceptedIssuerArray = new X509Certificate[anchorArray.length];
            for (int i = 0; i < acceptedIssuerArray.length; i++) {
                acceptedIssuerArray[i] = anchorArray[i].getTrustedCert();
            }
        }

        return acceptedIssuerArray;
    }

    /**
     * For every RSA key in the chain, requires a modulus of 384 to 16384 bits inclusive and an
     * exponent that is not 1 and has at most 24 bits. Example: exponent 65537 has bitLength 17 and
     * passes, while 2^24 = 16777216 has bitLength 25 and fails; a 2048-bit modulus passes and a
     * 256-bit one fails. Keys of other algorithms are not checked.
     */
    private static void checkRsaKeyStrength(X509Certificate[] chain)
            throws CertificateException {
        for (int index = 0; index < chain.length; ++index) {
            PublicKey publicKey = chain[index].getPublicKey();
            if (publicKey.getAlgorithm().equals("RSA")) {
                RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
                BigInteger publicExponent = rsaKey.getPublicExponent();
                BigInteger modulus = rsaKey.getModulus();

                // Check the length(s)
                int publicExponentBits = publicExponent.bitLength();
                int modulusBits = modulus.bitLength();
                if (modulusBits < MIN_RSA_MODULUS_BITS
                        || modulusBits > MAX_RSA_MODULUS_BITS) {
                    throw new CertificateException(
                        "Invalid RSA modulus length: " + modulusBits + " bits");
                }

                if (BigInteger.ONE.compareTo(publicExponent) == 0) {
                    // Reject RSA public exponent value 1
                    throw new CertificateException(
                        "Invalid RSA exponent value: 1");
                }

                if (publicExponentBits > MAX_RSA_EXPONENT_BITS) {
                    throw new CertificateException(
                        "Invalid RSA exponent length: " + publicExponentBits + " bits");
                }
            }
        }
    }
}
