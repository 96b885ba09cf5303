/*
 * Stand-in for Crypto-J's JsafeJCE provider (the maker's other product, not available here).
 * Each service asked for under a Crypto-J name is handed on to the JDK's own providers.
 */
package com.rsa.jsafe.provider;

import com.rsa.jsafe.crypto.FIPS140Context;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;

public final class JsafeJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /** Service types forwarded to the JDK under the names the JDK knows. */
    private static final String[] TYPES = {
        "Cipher", "Mac", "MessageDigest", "Signature", "KeyAgreement", "KeyPairGenerator",
        "KeyFactory", "KeyGenerator", "SecretKeyFactory", "CertificateFactory", "CertPathValidator",
        "CertPathBuilder", "CertStore", "KeyStore", "AlgorithmParameters", "SecureRandom"
    };

    /** Crypto-J names that differ from the JDK's: type, Crypto-J name, JDK name. */
    private static final String[][] RENAMES = {
        {"SecureRandom", "DefaultRandom", "DRBG"},
        {"Signature", "NONEwithRSAandPKCS11", "NONEwithRSA"},
        {"Signature", "SHA1withDSAandPKCS11", "SHA1withDSA"},
        {"Signature", "SHA1/ECDSA", "SHA1withECDSA"},
    };

    private final FIPS140Context fipsContext;

    public JsafeJCE() {
        this(null);
    }

    public JsafeJCE(FIPS140Context fipsContext) {
        super("JsafeJCE", 6.2, "Stand-in for Crypto-J JsafeJCE, handing on to the JDK providers");
        this.fipsContext = fipsContext;
        // CertPathValidators that take the com.rsa.jcp parameters
        putService(new Service(this, "CertPathValidator", "PKIX", PkixCertPathValidator.class.getName(), null, null));
        putService(new Service(this, "CertPathValidator", "X.509V1", X509V1CertPathValidator.class.getName(), null, null));
        putService(new Service(this, "CertPathValidator", "PKIX-SuiteB", SuiteBCertPathValidator.class.getName(), null, null));
        putService(new Service(this, "CertPathValidator", "PKIX-SuiteBTLS", SuiteBCertPathValidator.Tls.class.getName(), null, null));
        // DH public keys that keep their X9.42 parameters; the TLS 1.0/1.1 RSA signature
        putService(new Service(this, "KeyFactory", "DiffieHellman", X942DHKeyFactory.class.getName(), java.util.Arrays.asList("DH"), null));
        putService(new Service(this, "Signature", "MD5andSHA1withRSA", Md5Sha1RsaSignature.class.getName(), null, null));
    }

    /**
     * A service is looked up in the JDK providers, under its JDK name, when first asked for:
     * the provider list is not walked while a provider is being constructed.
     */
    @Override
    public synchronized Service getService(String type, String algorithm) {
        Service s = super.getService(type, algorithm);
        if (s == null && isForwarded(type)) {
            String jdkName = algorithm;
            for (String[] r : RENAMES) {
                if (r[0].equals(type) && r[1].equals(algorithm)) {
                    jdkName = r[2];
                }
            }
            Service target = findJdkService(type, jdkName);
            if (target != null) {
                s = new Forward(this, type, algorithm, target, null);
                putService(s);
            }
        }
        return s;
    }

    private static boolean isForwarded(String type) {
        for (String t : TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static Service findJdkService(String type, String algorithm) {
        for (Provider p : Security.getProviders()) {
            Service s = p instanceof JsafeJCE ? null : p.getService(type, algorithm);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** The FIPS 140 context this provider was made with, or null. */
    public FIPS140Context getFIPS140Context() {
        return fipsContext;
    }

    /** Cheap extra seed material (clock readings). */
    public static byte[] getWeakEntropy() {
        return java.nio.ByteBuffer.allocate(16).putLong(System.nanoTime()).putLong(System.currentTimeMillis()).array();
    }

    /** A source of seed material. */
    public static SecureRandom getSeeder() {
        return new SecureRandom();
    }

    /** A service of this provider that hands on to a JDK provider's service. */
    private static final class Forward extends Service {
        private final Service target;

        Forward(Provider p, String type, String algorithm, Service target, List<String> aliases) {
            super(p, type, algorithm, target.getClassName(), aliases, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            return target.newInstance(parameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
