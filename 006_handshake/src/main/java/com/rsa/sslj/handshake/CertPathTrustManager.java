package com.rsa.sslj.handshake;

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
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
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
 * An implementation of {@link X509TrustManager} backed by the crypto provider.
 * <p/>
 * Validation is done by calling
 * {@link CertPathValidator#validate(CertPath, CertPathParameters)}
 * where the last parameter is either {@link PKIXParameters}, {@link CertPathWithOCSPParameters}
 * or {@link X509V1ValidatorParameters}.
 */

public class CertPathTrustManager implements X509TrustManager
{
    /**
     * Default parameters keep revocation enabled only when this security property parses as
     * "true", case-insensitively. A missing property disables revocation.
     */
    private static final String OCSP_ENABLE_KEY = "ocsp.enable";
    
    /**
     * Positions in the array returned by X509Certificate.getKeyUsage(): 0 digitalSignature, 2
     * keyEncipherment, 4 keyAgreement.
     */
    static final int KU_DIGITAL_SIGNATURE = 0;

    private static final int KU_KEY_ENCIPHERMENT = 2;

    public static final int KU_KEY_AGREEMENT = 4;

    /**
     * Inclusive bounds on the modulus bit length, enforced by checkRsaKeys. 2048 passes, 256 is
     * rejected.
     */
    private static final int MIN_RSA_MODULUS_BITS = 384;
    private static final int MAX_RSA_MODULUS_BITS = 16384;

    /**
     * Exponents up to 2^24 - 1 pass. 65537 is 17 bits and 3 is 2 bits.
     */
    private static final int MAX_RSA_EXPONENT_BITS= 24; // allow for 3 and 65537

    /** Authentication types that require a digital signature key usage. */
    private static final Collection SIGNATURE_AUTH_TYPES =
                Arrays.asList(new String [] {
                    "RSA", "DHE_DSS", "DHE_RSA",
                    "ECDHE_ECDSA", "ECDHE_RSA",
                    "UNKNOWN"
                });

    /** Authentication types that require a key encipherment key usage. */
    private static final Collection KEY_ENCIPHERMENT_AUTH_TYPES =
        Arrays.asList(new String [] { "RSA" });

    /** Authentication types that require a key agreement key usage. */
    private static final Collection KEY_AGREEMENT_AUTH_TYPES =
        Arrays.asList(new String [] {
            "DiffieHellman_DSA", "DiffieHellman_RSA",
            "ECDH_ECDSA", "ECDH_RSA" });


    /*  Values for the validateType constructor argument */

    /** A value of the {@code validateType} constructor argument specifying
     * V1 validation.
     */
    public static final int VALIDATE_V1 = 0;

    /** A value of the {@code validateType} constructor argument specifying
     * PKIX validation.
     */
    public static final int VALIDATE_PKIX = 1;

    /** A value of the {@code validateType} constructor argument specifying
     * Suite B validation.
     */
    public static final int VALIDATE_SUITE_B = 2;

    /** A value of the {@code validateType} constructor argument specifying
     * Suite B TLS validation combined with PKIX validation.
     */
    public static final int VALIDATE_SUITE_B_TLS = 3;


    /**
     * The certificate factory, validators and path builder are all requested from this provider.
     */
    private final Provider provider;
   

    private Set trustAnchors;

    /**
     * Anchor certificates captured at construction; validateChain matches chain entries against
     * them. An entry is null for an anchor built without a certificate. That is harmless there,
     * because equals is called on the chain certificate.
     */
    private final X509Certificate[] trustedCerts;

    private final int validateType;
    
    /**
     * Stays null when no parameters were supplied and there are no anchors to build defaults from.
     */
    private CertPathParameters params;

    private CertificateFactory  certFactory;
    private CertPathValidator   validator;
    /**
     * Only set for VALIDATE_PKIX. It is used only when no chain certificate is already trusted.
     */
    private CertPathBuilder pathBuilder;
    /**
     * The same object as validator for V1 and PKIX. A separate Suite B validator for the two Suite
     * B types.
     */
    private CertPathValidator   suiteBValidator;

    /**
     * Create a CA certificates-based trust manager.
     * @param validateType the "type" of validation : {@code VALIDATE_V1} for X.509V1 validation, {@code VALIDATE_PKIX} for PKIX path validation,
     * {@code VALIDATE_SUITE_B} for Suite B validation, and {@code VALIDATE_SUITE_B_TLS} for the combined validation
     * of both Suite B TLS and basic PKIX.
     * @param store the <code>KeyStore</code> with trusted certificate entries
     * to trust, or <code>null</code> for the default trust store.
     * @param provider the security provider supplying the JCE provider.
     * @throws KeyStoreException on errors obtaining trusted certificates from
     * the <code>KeyStore</code>.
     */
    protected CertPathTrustManager(int validateType, KeyStore store, SecurityProvider provider) 
        throws KeyStoreException
    {
        this.provider = provider.jsafeJce;
            
        this.validateType = validateType;

        // Must run before loadTrustAnchors, which converts certificates with this factory.
        initCertFactory();
        if (store == null)
        {
            // Any failure loading or reading the default store is swallowed. A KeyStoreException
            // from a caller-supplied store propagates instead.
            try
            {
                store = SslTrustManagerFactory.loadDefaultTrustStore();
                trustAnchors = loadTrustAnchors(store);
            }
            catch (Exception e)
            {
                // no usable default trust store: trust nothing
                trustAnchors = Collections.EMPTY_SET;
            }
        }
        else
        {
            trustAnchors = loadTrustAnchors(store);
        }

        // Anchors must be loaded before initValidators, because default parameters are built from
        // them. An empty set leaves params null.
        TrustAnchor[] ta = (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor [0]);
        trustedCerts = new X509Certificate[ta.length];
        for (int i = 0; i < ta.length; i++) {
            trustedCerts[i] = ta[i].getTrustedCert();
        }
        initValidators();
    }

    /**
     * Create a Trust manager with explicit CertPathParameters.
     * @param validateType the "type" of validation, one of the {@code VALIDATE_*} values.
     * @param params the X509V1ValidatorParameters, PKIXParameters or CertPathWithOCSPParameters object
     * @param provider the security provider supplying the JCE provider.
     */
    protected CertPathTrustManager(int validateType, CertPathParameters params, SecurityProvider provider)
    {
        // Without parameters this constructor would have no anchors, since it reads them from
        // params.
        if (params == null)
        {
            throw new IllegalArgumentException("CertPathParameters must be set");
        }
        this.params = params;
        this.provider = provider.jsafeJce;
        this.validateType = validateType;
        initCertFactory();
        // Safe to run before trustAnchors is set here: params is non-null, so no defaults are
        // built from the anchors.
        initValidators();
        if (this.params instanceof PKIXParameters)
        {
            trustAnchors = ((PKIXParameters)this.params).getTrustAnchors();
        }
        else if (this.params instanceof CertPathWithOCSPParameters)
        {
            CertPathWithOCSPParameters ocspParams = (CertPathWithOCSPParameters)params;
            if (ocspParams.getCertPathParameters() instanceof PKIXParameters)
            {
                trustAnchors = ((PKIXParameters)ocspParams.getCertPathParameters()).getTrustAnchors();
            }
            else if (ocspParams.getCertPathParameters() instanceof X509V1ValidatorParameters)
            {
                trustAnchors = ((X509V1ValidatorParameters)ocspParams.getCertPathParameters()).getTrustAnchors();
            }
        }
        else
        {
            // Any other parameter type is cast to X509V1ValidatorParameters and throws
            // ClassCastException if it is not one.
            trustAnchors = ((X509V1ValidatorParameters)this.params).getTrustAnchors();
        }

        TrustAnchor[] ta = (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor [0]);
        trustedCerts = new X509Certificate[ta.length];
        for (int i = 0; i < ta.length; i++) {
            trustedCerts[i] = ta[i].getTrustedCert();
        }
    }

    /**
     * {@code true} if both PKIX validation and Suite B TLS validation
     * apply.
     */
    public boolean isSuiteBTLS()
    {
        return validateType == VALIDATE_SUITE_B_TLS;
    }

    /**
     * {@code true} if Suite B validation applies.
     */
    public boolean isSuiteB()
    {
        return validateType == VALIDATE_SUITE_B;
    }

    private void initCertFactory()
    {
        try
        {
            certFactory = CertificateFactory.getInstance("X.509", provider);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void initValidators()
    {
        try
        {
            // Works on a local copy. params is assigned only once the switch completes, and stays
            // as supplied when the caller gave one.
            CertPathParameters localParams = params;

            switch (validateType)
            {
            case VALIDATE_V1:
                // V1 has no path builder, so an untrusted chain is validated as given.
                suiteBValidator = validator = CertPathValidator.getInstance("X.509V1", provider);
                if (localParams == null)
                {
                    // create default parameters from the trust anchors; revocation only if ocsp.enable is set
                    if (trustAnchors != null && !trustAnchors.isEmpty())
                    {
                        localParams = new X509V1ValidatorParameters(trustAnchors);
                        String ocspProp = Security.getProperty(OCSP_ENABLE_KEY);
                        if (!Boolean.parseBoolean(ocspProp))
                        {
                            ((X509V1ValidatorParameters)localParams).setRevocationEnabled(false);
                        }
                    }
                }
                break;
            case VALIDATE_PKIX:
                suiteBValidator = validator = CertPathValidator.getInstance("PKIX", provider);
                pathBuilder = CertPathBuilder.getInstance("PKIX", provider);
                if (localParams == null)
                {
                    // create default parameters from the trust anchors; revocation only if ocsp.enable is set
                    if (trustAnchors != null && !trustAnchors.isEmpty())
                    {
                        localParams = new PKIXParameters(trustAnchors);
                        String ocspProp = Security.getProperty(OCSP_ENABLE_KEY);
                        if (!Boolean.parseBoolean(ocspProp))
                        {
                            ((PKIXParameters)localParams).setRevocationEnabled(false);
                        }
                    }
                }
                break;
            case VALIDATE_SUITE_B:
                // Only ECDHE_ECDSA chains use suiteBValidator; every other auth type uses the
                // plain PKIX validator.
                this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteB", provider);
                this.validator = CertPathValidator.getInstance("PKIX", provider);
                // params != null indicates the caller supplied its own validator parameters
                if (localParams == null)
                {
                    // create default parameters from the trust anchors; revocation only if ocsp.enable is set
                    if (trustAnchors != null && !trustAnchors.isEmpty())
                    {
                        localParams = new PKIXParameters(trustAnchors);
                        String ocspProp = Security.getProperty(OCSP_ENABLE_KEY);
                        if (!Boolean.parseBoolean(ocspProp))
                        {
                            ((PKIXParameters)localParams).setRevocationEnabled(false);
                        }
                    }
                }
                break;
            case VALIDATE_SUITE_B_TLS:
                this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteBTLS", provider);
                this.validator = CertPathValidator.getInstance("PKIX", provider);
                // params != null indicates the caller supplied its own validator parameters
                if (localParams == null)
                {
                    // create default parameters from the trust anchors; revocation only if ocsp.enable is set
                    if (trustAnchors != null && !trustAnchors.isEmpty())
                    {
                        localParams = new PKIXParameters(trustAnchors);
                        String ocspProp = Security.getProperty(OCSP_ENABLE_KEY);
                        if (!Boolean.parseBoolean(ocspProp))
                        {
                            ((PKIXParameters)localParams).setRevocationEnabled(false);
                        }
                    }
                }
                break;
            default:
                throw new RuntimeException("validateType provided has unknown values");
            }
            params = localParams;
            logTrustAnchors();
        }
        catch (Exception e)
        {
            // Unknown algorithms, invalid anchors and the unknown type error all surface as
            // RuntimeException, so the constructors declare no checked exceptions for them.
            throw new RuntimeException(e);
        }
    }


    private void logTrustAnchors()
    {
        if (Debug.isTrustManager() && params != null)
        {
            Set trustAnchs;
            if (params instanceof PKIXParameters)
            {
                trustAnchs = ((PKIXParameters)params).getTrustAnchors();
            }
            else if (params instanceof CertPathWithOCSPParameters)
            {
                trustAnchs = ((PKIXParameters)((CertPathWithOCSPParameters)params).getCertPathParameters()).getTrustAnchors();
            }
            else
            {
                // it must be X509V1ValidatorParameters
                trustAnchs = ((X509V1ValidatorParameters)params).getTrustAnchors();
            }
            if (trustAnchs != null)
            {
                // Logging only. Anchors without a certificate are skipped.
                for (Iterator evurationIterator = trustAnchs.iterator(); evurationIterator.hasNext();)
                {
                    TrustAnchor anchor = (TrustAnchor) evurationIterator.next();
                    X509Certificate trustCert = anchor.getTrustedCert();
                    if (trustCert != null)
                    {
                        Debug.println("Adding trusted certificate:");
                        Debug.println(" Subject: " + trustCert.getSubjectX500Principal().getName());
                        Debug.println(" Issuer: " + trustCert.getIssuerX500Principal().getName());
                        Debug.println(" Algorithm: " + trustCert.getPublicKey().getAlgorithm());
                        Debug.println(" Serial Number: " + trustCert.getSerialNumber().toString());
                    }
                }
            }
        }
    }

    /**
     * Collect a trust anchor for every certificate entry and for the first
     * certificate of every key entry of the store. Certificates that cannot
     * be converted with the certificate factory are skipped.
     * @param store the key store to read.
     * @return the set of trust anchors.
     */
    private Set loadTrustAnchors(KeyStore store)
        throws KeyStoreException
    {
        Set anchors = new HashSet();
        for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();)
        {
            String alias = (String) aliases.nextElement();
            Certificate cert = null;
            if (store.isCertificateEntry(alias))
            {
                cert = store.getCertificate(alias);
            }
            else if (store.isKeyEntry(alias))
            {
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain != null && chain.length > 0) {
                    // Only the first certificate of a key entry's chain becomes an anchor.
                    cert = chain[0];
                }
            }
            if (cert instanceof X509Certificate)
            {
                X509Certificate x509cert = CertificateConverter.convertCertificate((X509Certificate) cert, certFactory);
                if (x509cert == null)
                {
                    // A null result from the conversion skips this entry.
                    continue;
                }
                anchors.add(new TrustAnchor(x509cert, null));
            }
        }
        return anchors;
    }

    /**
     * Check both certificate chain and revocation status using the current
     * crypto provider validation methods.
     * <p/>
     * The certificates are first converted with the certificate factory and
     * their RSA keys are checked.
     * @param certs the certificate chain.
     * @param authType the authentication type.
     * @throws CertificateException
     */
    private void validateChain(X509Certificate[] certs, String authType)
        throws CertificateException
    {
        // Conversion comes first so that equals against trustedCerts compares certificates from
        // the same factory. RSA key limits are enforced before any path work.
        X509Certificate[] newCerts = CertificateConverter.convertCertificates(certs, certFactory);
        checkRsaKeys(newCerts);
        CertPath certPath = null;

        // Find the first certificate of the chain that is a trusted certificate
        boolean trusted = false;
        int last = 0;
        // Scans from the leaf upward and stops at the first certificate that is a trust anchor;
        // last is its index.
        for (int i = 0; i < newCerts.length && !trusted; i++)
        {
            for (int j = 0; j < trustedCerts.length; j++)
            {
                if (newCerts[i].equals(trustedCerts[j]))
                {
                    trusted = true;
                    last = i;
                    break;
                }
            }
        }

        if (trusted)
        {
            // Remove the trusted certificate and everything above it
            if (last == 0)
            {
                // leaf is a trust anchor, accept immediately
                return;
            }

            // Keeps only the certificates below the anchor, since the validator takes the anchor
            // from params. For [leaf, intermediate, root] with root trusted, the path is [leaf,
            // intermediate]. A trusted leaf returns earlier with no validator call.
            List cl = new ArrayList();
            for (int i = 0; i < last; i++)
            {
                cl.add(newCerts[i]);
            }
            certPath = certFactory.generateCertPath(cl);
        }
        else
        {
            certPath = null;
            // Only PKIX can build the cert path
            if (validateType == VALIDATE_PKIX)
            {
                try
                {
                    // Builds a path from the leaf to any anchor, using only the certificates of
                    // this chain as intermediates.
                    X509CertSelector target = new X509CertSelector();
                    target.setCertificate(newCerts[0]);
                    PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustAnchors, target);
                    if (params instanceof PKIXParameters)
                    {
                        // The revocation setting is copied only from PKIXParameters. Otherwise the
                        // builder keeps the PKIXParameters default, which is enabled.
                        builderParams.setRevocationEnabled(((PKIXParameters) params).isRevocationEnabled());
                    }
                    builderParams.addCertStore(CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(Arrays.asList(newCerts))));
                    PKIXCertPathBuilderResult result =
                        (PKIXCertPathBuilderResult) pathBuilder.build(builderParams);
                    certPath = result.getCertPath();
                }
                catch (Exception e)
                {
                    // ignore build failures, the whole chain is used instead
                }
            }

            // Fall back to the whole chain as the cert path
            if (certPath == null)
            {
                // The whole chain as received, in its given order.
                List cl = Arrays.asList(newCerts);
                certPath = certFactory.generateCertPath(cl);
            }
        }

        try
        {
            // For V1 and PKIX both fields hold the same validator, so this branch only matters for
            // the Suite B types.
            if (authType.equals("ECDHE_ECDSA")) {
                suiteBValidator.validate(certPath, params);
            }
            else {
                validator.validate(certPath, params);
            }
            return;
        }
        catch (Exception e)
        {
            if (Debug.trustManager)
            {
                List certs4Debuging = certPath.getCertificates();
                Debug.println("Certificate validation failed with message: " + e.getMessage());
                Debug.println("Cert chain (length " + certs4Debuging.size() + ") subjects:");
                for (Iterator evurationIterator = certs4Debuging.iterator(); evurationIterator.hasNext();)
                {
                    X509Certificate aCert = (X509Certificate) evurationIterator.next();
                    Debug.println(aCert.getSubjectX500Principal().toString());
                }
            }
            // Only the message of the validation failure is carried over.
            throw new CertificateException("the certificate chain is not trusted, " + e.getMessage());
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // Bad arguments raise IllegalArgumentException; an untrusted chain raises
        // CertificateException.
        if (chain == null || chain.length == 0)
        {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }
        if (authType == null || authType.length() == 0)
        {
            throw new IllegalArgumentException("null or zero-length authentication type");
        }
        X509Certificate leaf = chain[0];
        PublicKey leafPubKey = leaf.getPublicKey();
        // authType must appear, case-sensitively, as a substring of the leaf key algorithm. "RSA"
        // matches "RSA", and "EC" matches "EC". No key usage is checked for clients.
        if (leafPubKey.getAlgorithm().indexOf(authType) < 0)
        {
            throw new IllegalArgumentException("Invalid authentication type: " + authType);
        }
        validateChain(chain, authType);
        if (Debug.isTrustManager())
        {
            // Logs the last certificate received, not necessarily the anchor that matched.
            Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
        }
    }


    /**
     * @param keyUsage the key usage bits, or null.
     * @param requiredPosition the index of the required key usage bit.
     * @return true if keyUsage is null, or if it is long enough and the
     *         bit at the required position is set.
     */
    public static boolean hasKeyUsage(boolean[] keyUsage, int requiredPosition)
    {
        // A null array means the certificate has no key usage restriction. An array too short for
        // the position counts as the bit being unset. A length-3 array with position 4 gives
        // false.
        return keyUsage == null || (keyUsage.length > requiredPosition && keyUsage[requiredPosition]);
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (chain == null || chain.length == 0)
        {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }
        if (authType == null || authType.length() == 0)
        {
            throw new IllegalArgumentException("null or zero-length authentication type");
        }

        // 1) Check key usage
        boolean[] keyUsage = chain[0].getKeyUsage();
       // "RSA" is in both this list and SIGNATURE_AUTH_TYPES. Testing this list first means RSA
       // needs only keyEncipherment, never digitalSignature.
       if (KEY_ENCIPHERMENT_AUTH_TYPES.contains(authType))
       {
           if (!hasKeyUsage(keyUsage, KU_KEY_ENCIPHERMENT))
           {
               throw new CertificateException("KeyUsage does not allow key encipherment");
           }
       }
       else if (SIGNATURE_AUTH_TYPES.contains(authType))
       {
            if (!hasKeyUsage(keyUsage, KU_DIGITAL_SIGNATURE))
            {
                throw new CertificateException("KeyUsage does not allow digital signatures");
            }
        }
        else if (KEY_AGREEMENT_AUTH_TYPES.contains(authType))
        {
           if (!hasKeyUsage(keyUsage, KU_KEY_AGREEMENT))
           {
               throw new CertificateException("KeyUsage does not allow key agreement");
           }
        }
        else
        {
            // Auth types in none of the lists are rejected before any chain validation.
            throw new CertificateException("Unknown authType: " + authType);
        }

        // 2) Validate chain and revocation status
        validateChain(chain, authType);

        if (Debug.isTrustManager())
        {
            Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // A new array on each call, so callers may modify it. Entries are null for anchors without
        // a certificate.
        TrustAnchor[] ta = (TrustAnchor[]) trustAnchors.toArray(new TrustAnchor [0]);
        X509Certificate[] xcs = new X509Certificate[0];
        if (ta.length > 0)
        {
            xcs = new X509Certificate[ta.length];
            for (int i = 0; i < xcs.length; i++)
            {
                xcs[i] = ta[i].getTrustedCert();
            }
        }
        return xcs;
    }


    private static void checkRsaKeys(X509Certificate[] chain) throws CertificateException
    {
        for (int i = 0; i < chain.length; i++)
        {
            PublicKey pk = chain[i].getPublicKey();
            // Only keys whose algorithm is exactly "RSA" are checked; other key types pass
            // unchecked.
            if (pk.getAlgorithm().equals("RSA"))
            {
                RSAPublicKey rsaPk = (RSAPublicKey) pk;
                BigInteger exponent = rsaPk.getPublicExponent();
                BigInteger modulus = rsaPk.getModulus();
                int expLength = exponent.bitLength();
                int bitLength = modulus.bitLength();

                if (bitLength < MIN_RSA_MODULUS_BITS || bitLength > MAX_RSA_MODULUS_BITS)
                {
                    throw new CertificateException("Invalid RSA modulus length: " + bitLength + " bits");
                }
                // An exponent of 1 would leave the message unchanged, so it is rejected regardless
                // of length.
                if (BigInteger.ONE.compareTo(exponent) == 0)
                {
                    throw new CertificateException("Invalid RSA exponent value: 1");
                }
                if (expLength > MAX_RSA_EXPONENT_BITS)
                {
                    throw new CertificateException("Invalid RSA exponent length: " + expLength + " bits");
                }
            }
        }
    }

}
